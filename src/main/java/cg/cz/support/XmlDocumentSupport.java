/*
 * Adds a named attribute with a value to an element, creating the attribute node from the owning
 * document.
 */
package cg.cz.support;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlDocumentSupport {

	public static void appendAttribute(Document doc, Element element,
			String attributeName, String attributeValue) {
		Attr attribute = doc.createAttribute(attributeName);
		attribute.setValue(attributeValue);
		element.setAttributeNode(attribute);
	}


}
