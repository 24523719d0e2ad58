/*
 * Parses an XML string with JDOM and returns the text of a childless direct child of the root
 * named OutputData, or "error" when there is none.
 */
package com.example.letingTeacher.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ParseXML {
	public static String parseXml(String xmlDoc) throws JDOMException,
			IOException {
		StringReader read = new StringReader(xmlDoc);
		InputSource source = new InputSource(read);

		SAXBuilder sb = new SAXBuilder();
		// never load external entities or DTDs
		sb.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Document doc = sb.build(source);
		Element root = doc.getRootElement();
		return parseElement(root);
	}

	/**
	 * Walks ele's children in order and stops at the first childless one named OutputData;
	 * elements with children are recursed into, but the recursive result is not assigned, so only
	 * direct children of ele decide the return value.
	 */
	private static String parseElement(Element ele) {
		String result = "error";
		List<Element> elementList = ele.getChildren();
		for (Element element : elementList) {
			List<Element> list = element.getChildren();
			if (list.size() > 0) {
				parseElement(element);
			} else if (element.getName().equals("OutputData")) {
				result = element.getValue();
				break;
			}
		}
		return result;
	}
}
