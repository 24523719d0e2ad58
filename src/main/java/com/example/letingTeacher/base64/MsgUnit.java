package com.example.letingTeacher.base64;

import com.example.letingTeacher.util.ZipDecompress;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * One server reply: the encoded TransData XML, decoded and parsed.
 */
public class MsgUnit {
	private Element outputData;

	/**
	 * Any malformed reply (bad Base64, gzip or XML, or no OutputData) is an IOException.
	 */
	public MsgUnit(String reply) throws IOException {
		String xml;
		try {
			xml = ZipDecompress.zipDecompressBase64Decoding(reply);
		} catch (IllegalArgumentException e) {
			throw new IOException("reply is not Base64", e);
		}
		if (xml == null || xml.length() == 0) {
			throw new IOException("empty reply");
		}
		SAXBuilder sb = new SAXBuilder();
		// never load external entities or DTDs
		sb.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Document doc;
		try {
			doc = sb.build(new StringReader(xml));
		} catch (JDOMException e) {
			throw new IOException("reply is not XML", e);
		}
		Element root = doc.getRootElement();
		if ("OutputData".equals(root.getName())) {
			outputData = root;
		} else {
			Iterator<Element> it = root.getDescendants(Filters.element("OutputData")).iterator();
			if (it.hasNext()) {
				outputData = it.next();
			}
		}
		if (outputData == null) {
			throw new IOException("reply has no OutputData");
		}
	}

	/** The OutputData element; its text is the reply's JSON. */
	public Element getOutputDataNode() {
		return outputData;
	}
}
