/*
 * Serialises a DOM node tree to a Writer as XML text. The public write methods pass the stored
 * node to writeNode, which switches on the node type. For elements, documents and fragments it
 * recurses through writeChildren. Attribute values and text go through writeEscapedText. Entity
 * references, entities, doctypes and notations have no branch that writes anything. The stored
 * node never changes after construction, so one instance can write the same tree more than once.
 */
package org.draretec.labrador.xmlrpc;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

public final class XMLDocWriter {
    /**
     * Root of the tree that write serialises; set once by the constructor.
     */
    private Node node = null;

    public XMLDocWriter(Node node) throws DOMException {
        this.node = node;
    }

    public void write(Writer out) throws IOException {
        writeNode(out, node);
    }

    /**
     * Writes one node and, for container nodes, all its descendants depth-first in document order.
     * A node type with no case in the switch produces no output.
     */
    private void writeNode(Writer out, Node node) throws IOException {
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                Element root = (Element)node;
                String name = root.getTagName();
                out.write("&lt;");
                out.write(name);
                NamedNodeMap nnm = root.getAttributes();
                int length = nnm.getLength();
                // Each attribute is preceded by a single space and written through the attribute
                // branch of this same method as name, equals sign and quoted value.
                for (int i = 0; i < length; i++) {
                    Attr attr = (Attr)nnm.item(i);
                    out.write(' ');
                    writeNode(out, attr);
                }
                // An element with no children at all is written in self-closing form. An element
                // holding only whitespace text still counts as having children and gets a separate
                // end tag.
                if (root.hasChildNodes()) {
                    out.write('>');
                    writeChildren(out, node);
                    out.write("&lt;/");
                    out.write(name);
                    out.write('>');
                } else {
                    out.write(" />");
                }
                break;

            case Node.ATTRIBUTE_NODE:
                Attr attr = (Attr)node;
                out.write(attr.getName());
                out.write("=\"");
                writeEscapedText(out, attr.getValue());
                out.write("\"");
                break;

            case Node.TEXT_NODE:
                writeEscapedText(out, node.getNodeValue());
                break;

            case Node.CDATA_SECTION_NODE:
                // CDATA content and comment content are escaped once, as the markup around them is.
                out.write("&lt;![CDATA[");
                writeMarkupContent(out, node.getNodeValue());
                out.write("]]&gt;");
                break;

            case Node.ENTITY_REFERENCE_NODE:
                break;

            case Node.DOCUMENT_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
                writeChildren(out, node);
                break;

            case Node.PROCESSING_INSTRUCTION_NODE:
                ProcessingInstruction pi = (ProcessingInstruction)node;
                out.write("&lt;?");
                out.write(pi.getTarget());
                out.write(" ");
                writeMarkupContent(out, pi.getData());
                // A processing instruction is the only node that ends with a line break.
                out.write("?>\n");
                break;

            case Node.COMMENT_NODE:
                out.write("&lt;!--");
                writeMarkupContent(out, node.getNodeValue());
                out.write("-->");
                break;

            case Node.ENTITY_NODE:
                break;

            case Node.DOCUMENT_TYPE_NODE:
                break;

            case Node.NOTATION_NODE:
                break;
        }
    }

    private void writeChildren(Writer out, Node node) throws IOException {
        NodeList nl = node.getChildNodes();
        int length = nl.getLength();
        for (int i = 0; i < length; i++) {
            writeNode(out, nl.item(i));
        }
    }

    /**
     * Copies runs of ordinary characters in one write call each and replaces each of the five
     * special characters with its escape sequence. start marks the first unwritten character and
     * len counts the run since then. For "a&b" the loop writes "a", then the escape, and moves
     * start to 2; the final flush writes "b".
     */
    private void writeEscapedText(Writer out, String text) throws IOException {
        char[] chars = text.toCharArray();
        int start = 0;
        int len = 0;
        String escape = null;
        for (int i = 0; i < chars.length; i++) {
            switch (chars[i]) {
            case '&':
                escape = "&amp;amp;";
                break;
            case '<':
                escape = "&amp;lt;";
                break;
            case '>':
                escape = "&amp;gt;";
                break;
            case '"':
                escape = "&amp;quot;";
                break;
            case '\'':
                escape = "&amp;apos;";
                break;
            default:
                len++;
                break;
            }
            if (escape != null) {
                if (len > 0) {
                    out.write(chars, start, len);
                }
                out.write(escape);
                start = i + 1;
                len = 0;
                escape = null;
            }
        }
        // Flushes the run that follows the last special character, or the whole text when it has
        // none.
        if (len > 0) {
            out.write(chars, start, len);
        }
    }

    /**
     * CDATA, comment and processing instruction content, which the serialised XML holds as it
     * is, escaped once like the markup around it.
     */
    private void writeMarkupContent(Writer out, String text) throws IOException {
        out.write(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    }

    /**
     * Convenience form that builds a writer for this single call.
     */
    public static void write(Node node, Writer out) throws IOException {
        new XMLDocWriter(node).write(out);
    }


}
