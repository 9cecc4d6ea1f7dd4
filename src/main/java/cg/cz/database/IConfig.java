/*
 * Declares the single development-environment check, which may fail with I/O or XML parsing
 * errors.
 */
package cg.cz.database;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public interface IConfig {
	boolean isDevelopmentEnvironment() throws IOException, SAXException,
	ParserConfigurationException, XPathExpressionException;

}
