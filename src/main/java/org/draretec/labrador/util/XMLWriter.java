/*
 * Turns a DOM node tree into XML text by recursion: writeNode switches on node type, writeChildren
 * walks child lists, and writeEscapedText escapes text and attribute values. The write methods
 * buffer the target and flush without closing it, and toString gathers the output in memory. A
 * Document gets an XML declaration only when prefix is true, the default. Entity, entity
 * reference, doctype and notation nodes write nothing and only print a message to standard error.
 */
package org.draretec.labrador.util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

public final class XMLWriter {
	private Node node = null;
	/**
	 * Matters only for Document nodes; elements and fragments never get a declaration.
	 */
	private boolean prefix = true;

	public XMLWriter(Node node) throws DOMException {
		this.node = node;
	}

	public XMLWriter(Node node, boolean prefix) throws DOMException {
		this.node = node;
		this.prefix = prefix;
	}

	public XMLWriter(Document node) {
		this.node = node;
	}

	public XMLWriter(Document node, boolean prefix) {
		this.node = node;
		this.prefix = prefix;
	}

	public XMLWriter(Element node) {
		this.node = node;
	}

	public XMLWriter(DocumentFragment node) {
		this.node = node;
	}

	private void writeNode(Writer writer, Node node) throws IOException {
		switch(node.getNodeType()) {
			case Node.ELEMENT_NODE: {
				Element element = (Element) node;
				String tag = element.getTagName();

				writer.write('<');
				writer.write(tag);

				NamedNodeMap attrs = element.getAttributes();
				int len = attrs.getLength();
				for (int i = 0; i < len; i++) {
					Attr attr = (Attr) attrs.item(i);
					writer.write(' ');
					// Attributes appear in the order the NamedNodeMap returns, each after one
					// space, with names written as the DOM reports them.
					writeNode(writer, attr);
				}

				// Without children the element closes itself, so <a></a> is written as "<a />".
				if (element.hasChildNodes()) {
					writer.write('>');
					writeChildren(writer, node);
					writer.write("</");
					writer.write(tag);
					writer.write('>');
				} else {
					writer.write(" />");
				}

				break;
			}
			case Node.ATTRIBUTE_NODE: {
				Attr attr = (Attr) node;
				writer.write(attr.getName());
				writer.write("=\"");
				writeEscapedText(writer, attr.getValue());
				writer.write("\"");
				break;
			}
			case Node.TEXT_NODE: {
				writeEscapedText(writer, node.getNodeValue());
				break;
			}
			case Node.CDATA_SECTION_NODE: {
				writer.write("<![CDATA[");
				// CDATA content and comment text are written unescaped.
				writer.write(node.getNodeValue());
				writer.write("]]>");
				break;
			}
			case Node.ENTITY_REFERENCE_NODE: {
				System.err.println("can't serialize entity ref yet");
				break;
			}
			case Node.ENTITY_NODE: {
				System.err.println("can't serialize entity yet");
				break;
			}
			case Node.PROCESSING_INSTRUCTION_NODE: {
				ProcessingInstruction inst = (ProcessingInstruction) node;
				writer.write("<?");
				writer.write(inst.getTarget());
				writer.write(" ");
				writer.write(inst.getData());
				// A newline follows every processing instruction.
				writer.write("?>\n");
				break;
			}
			case Node.COMMENT_NODE: {
				writer.write("<!--");
				writer.write(node.getNodeValue());
				writer.write("-->");
				break;
			}
			case Node.DOCUMENT_NODE: {
				if (prefix) writer.write("<?xml version=\"1.0\"?>\n");
				// falls through to write the document's children
			}
			case Node.DOCUMENT_FRAGMENT_NODE: {
				writeChildren(writer, node);
				break;
			}
			case Node.DOCUMENT_TYPE_NODE: {
				System.err.println("can't serialize doctype yet");
				break;
			}
			case Node.NOTATION_NODE: {
				System.err.println("can't serialize notation yet");
				break;
			}
		}
	}

	private void writeChildren(Writer writer, Node node) throws IOException {
		NodeList childNodes = node.getChildNodes();
		int len = childNodes.getLength();
		for (int i = 0; i < len; i++)
			writeNode(writer, childNodes.item(i));
	}

	/**
	 * Escapes the five XML special characters and writes plain runs in one call. "a<b" writes "a",
	 * then "&lt;", then "b".
	 */
	private void writeEscapedText(Writer writer, String s) throws IOException {
		// off marks where the current plain run starts and n its length; text with no special
		// characters is written in one call after the loop.
		char cbuf[] = s.toCharArray();
		int len = cbuf.length;
		int off = 0;
		int n = 0;
		String r = null;
		for (int i = 0; i < len; i++) {
			switch (cbuf[i]) {
				case '&':
					r = "&amp;";
					break;
				case '<':
					r = "&lt;";
					break;
				case '>':
					r = "&gt;";
					break;
				case '"':
					r = "&quot;";
					break;
				case '\'':
					r = "&apos;";
					break;
				default:
					n++;
			}
			if (r != null) {
				if (n > 0) writer.write(cbuf, off, n);
				writer.write(r);
				off = i+1;
				n = 0;
				r = null;
			}
		}
		if (n > 0) writer.write(cbuf, off, n);
	}

	public static void write(Node node, Writer writer) throws IOException {
		new XMLWriter(node).write(writer);
	}

	public static void write(Node node, boolean prefix, Writer writer) throws IOException {
		new XMLWriter(node, prefix).write(writer);
	}

	public void write(Writer writer) throws IOException {
		// Flushes but does not close, so the caller's writer stays open.
		BufferedWriter out = new BufferedWriter(writer, 4096);
		writeNode(out, node);
		out.flush();
	}

	public static void write(Node node, OutputStream stream) throws IOException {
		new XMLWriter(node).write(stream);
	}

	public static void write(Node node, boolean prefix, OutputStream stream) throws IOException {
		new XMLWriter(node, prefix).write(stream);
	}

	public void write(OutputStream stream) throws IOException {
		// Encodes as UTF-8, which a declaration that names no encoding implies.
		OutputStreamWriter os = new OutputStreamWriter(stream, "UTF-8");
		BufferedWriter out = new BufferedWriter(os, 4096);
		writeNode(out, node);
		// Flushing pushes the encoded bytes into the stream, which stays open.
		out.flush();
	}

	public static String toString(Node node) {
		return new XMLWriter(node).toString();
	}

	public static String toString(Node node, boolean prefix) {
		return new XMLWriter(node, prefix).toString();
	}

	/**
	 * Any failure returns null instead of partial text.
	 */
	public String toString() {
		StringWriter writer = new StringWriter();
		try {
			write(writer);
			return writer.toString();
		} catch (Exception e) {}
		return null;
	}
}
