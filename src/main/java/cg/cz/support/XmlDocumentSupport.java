package cg.cz.support;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlDocumentSupport {

	public static void appendAttribute(Document doc, Element element,
			String attributeName, String attributeValue) {
		Attr dbid = doc.createAttribute(attributeName);
		dbid.setValue(attributeValue);
		element.setAttributeNode(dbid);
	}


}
