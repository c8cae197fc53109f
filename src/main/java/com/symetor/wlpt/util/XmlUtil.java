/*
 * Runs the JDK SAX parser over a character stream. isXmlFileUseSax reports whether a string parses
 * without error. parseXmlString flattens a document into a map from each element name to its
 * trimmed text. Both go through the one private parse helper.
 */
package com.symetor.wlpt.util;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Stack;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML报文处理（SAX方式，从字符流解析，报文声明的编码不影响解析）
 */
public class XmlUtil {

	/**
	 * 检查字符串是否为格式正确的XML
	 * @param sXml 待检查的报文
	 * @return 是否为XML
	 */
	public static boolean isXmlFileUseSax(String sXml) {
		if (sXml == null) {
			return false;
		}
		try {
			// A handler with no overrides only checks well-formedness. Any exception, including
			// one for an empty string, gives false.
			parse(sXml, new DefaultHandler());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 解析XML报文，返回元素名与其文本内容的对应表（同名元素以最后一个为准）
	 * @param sXml XML报文
	 * @return 元素名 → 文本
	 */
	public static Hashtable<String, String> parseXmlString(String sXml) throws Exception {
		final Hashtable<String, String> htResult = new Hashtable<String, String>();
		// There is one buffer for each open element, so text goes to the innermost element. For
		// <MSG><FLAG>1</FLAG></MSG>, FLAG maps to "1" and MSG maps to "".
		final Stack<StringBuilder> stText = new Stack<StringBuilder>();
		parse(sXml, new DefaultHandler() {
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				stText.push(new StringBuilder());
			}

			public void characters(char[] ch, int start, int length) {
				stText.peek().append(ch, start, length);
			}

			public void endElement(String uri, String localName, String qName) {
				// The key is the qualified name as written in the message, so prefixed names keep
				// their prefix.
				htResult.put(qName, stText.pop().toString().trim());
			}
		});
		return htResult;
	}

	private static void parse(String sXml, DefaultHandler handler) throws Exception {
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(sXml)), handler);
	}
}
