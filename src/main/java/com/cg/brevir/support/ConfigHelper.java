/*
 * Locates the server core config file relative to a war path and reads appSettings values from
 * that XML content by key.
 */
package com.cg.brevir.support;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public class ConfigHelper {

	// The server core config lives in bin/core, four levels above the war path.
	public static Path getServerCoreConfigPath(String warPathText) {
		Path warPath = Paths.get(warPathText);
		// getParent returns null past the top, so a relative war path with four or fewer name
		// elements throws NullPointerException here.
		return warPath
				.getParent().getParent().getParent().getParent().resolve("bin")
				.resolve("core").resolve("cgm.servercore.exe.config");
	}

	public static String getConfigValueByParameter(byte[] configContent,
			String configKey) throws SAXException, IOException,
			ParserConfigurationException, XPathExpressionException {
		String result = null;
		// Null content skips parsing and returns null instead of throwing.
		if (configContent != null) {
			String postBodyText = new String(configContent,
					StandardCharsets.UTF_8);

			String XPATH = "/configuration/appSettings/add[@key="
					+ xpathLiteral(configKey) + "]/@value";
			result = XmlHelper.selectStringValueFromXml(postBodyText, XPATH);
		}
		return result;
	}

	// Builds an XPath string literal that cannot break out of its quotes.
	private static String xpathLiteral(String value) {
		// String.valueOf turns a null key into the text null, which is then matched literally
		// instead of throwing.
		String text = String.valueOf(value);
		if (!text.contains("\"")) {
			return "\"" + text + "\"";
		}
		if (!text.contains("'")) {
			return "'" + text + "'";
		}
		// Example: a"b'c has both quote kinds, so it becomes concat("a", '"', "b'c"), each double
		// quote supplied as its own single-quoted piece.
		return "concat(\"" + text.replace("\"", "\", '\"', \"") + "\")";
	}

}
