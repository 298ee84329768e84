package com.fenvebex.common;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Parses XML text into a DOM document.
 */
public class XMLParser {

	/**
	 * The document of the given XML, or null when it cannot be parsed.
	 */
	public Document getDomElement(String xml) {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			return builder.parse(is);
		} catch (Exception e) {
			CommonBase.DebugLog("XMLParser", e);
		}
		return null;
	}
}
