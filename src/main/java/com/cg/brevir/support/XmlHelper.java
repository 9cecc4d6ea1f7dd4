/*
 * Parses an XML string into a DOM document and evaluates one XPath expression over it, returning
 * the result as a string; each call builds a fresh parser factory, parser and XPath object.
 */
package com.cg.brevir.support;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlHelper {

	public static String selectStringValueFromXml(String xml, String xpath)
			throws SAXException, IOException, ParserConfigurationException,
			XPathExpressionException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Any DOCTYPE declaration makes parsing fail with a SAXException, so no DTD or external
		// entity is read.
		factory.setFeature(
				"http://apache.org/xml/features/disallow-doctype-decl", true);
		Document document = factory.newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
		// Evaluating with no return type gives the XPath string value, so an expression that
		// matches no node yields an empty string, not null.
		return XPathFactory.newInstance().newXPath().evaluate(xpath, document);
	}

}
