/*
 * Builds a small DOM with an attribute, escapable text, an empty element, a CDATA section and a
 * comment. It checks XMLWriter's exact output with and without the XML declaration. It also writes
 * one element to a byte stream and decodes that as UTF-8.
 */
package org.draretec.labrador.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLWriterTest {
	@Test
	public void writesDocumentWithAttributesAndEscapedText() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("root");
		root.setAttribute("q", "say \"hi\" & 'bye'");
		Element c = doc.createElement("c");
		c.appendChild(doc.createTextNode("1 < 2 > 0"));
		root.appendChild(c);
		root.appendChild(doc.createElement("empty"));
		root.appendChild(doc.createCDATASection("<raw>"));
		root.appendChild(doc.createComment(" note "));
		doc.appendChild(root);

		// Attribute quotes, apostrophes and '&' are escaped, and text escapes '<' and '>'. An
		// empty element is written as "<empty />", while CDATA and comments are written as they
		// are.
		String body = "<root q=\"say &quot;hi&quot; &amp; &apos;bye&apos;\">"
			+ "<c>1 &lt; 2 &gt; 0</c><empty /><![CDATA[<raw>]]><!-- note --></root>";
		assertEquals("<?xml version=\"1.0\"?>\n" + body, XMLWriter.toString(doc));
		// Passing false leaves out the declaration.
		assertEquals(body, XMLWriter.toString(doc, false));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		c.appendChild(doc.createTextNode(" \u00e9"));
		// Writing a single element gives no declaration, and the added text node follows the first
		// one directly. The non-ASCII character checks that the bytes are UTF-8.
		XMLWriter.write(c, out);
		assertEquals("<c>1 &lt; 2 &gt; 0 \u00e9</c>", out.toString("UTF-8"));
	}
}
