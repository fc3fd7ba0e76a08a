package com.zoho.meeting.common;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Selects nodes of an XML document by an XPath expression.
 */
public class XMLParser {

	/**
	 * Parses the XML read from the stream and returns the nodes the expression selects.
	 *
	 * @throws Exception when the XML cannot be parsed or the expression is not valid
	 */
	public static NodeList getNodeList(InputStream is, String xpath) throws Exception {
		// The parser comes from the default factory settings. The whole stream is read into one
		// Document.
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		// An expression that matches nothing gives an empty list. An expression whose result is
		// not a node-set makes evaluate throw.
		return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODESET);
	}
}
