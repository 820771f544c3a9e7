/*
 * Holds one value of any kind with an integer code for that kind, and converts it on demand to
 * strings, numbers, booleans, DOM nodes, collections and dates. Each set overload stores the
 * object and its code; each getter switches on the code, casting between numeric kinds and
 * otherwise falling back to parsing the string form. Strings are the common bridge: getString
 * writes DOM nodes as XML without a declaration and dates in the shared pattern, and the XML and
 * date getters parse that same text back. Instances are mutable, and only getString and getDate
 * synchronize, and only around the shared date format.
 */
package org.draretec.labrador.types;

import java.io.StringReader;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.draretec.labrador.util.XMLWriter;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class Variant {
	/**
	 * US symbols keep formatting independent of the default locale. The pattern has no zone, so
	 * the default time zone applies both ways. SimpleDateFormat is not thread-safe, so every use
	 * locks it.
	 */
	private static final SimpleDateFormat IDF =
		new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss", new DateFormatSymbols(Locale.US));

	/**
	 * Always set together with type, so the cast each getter makes for a code matches the stored
	 * object. Typed setters keep their code even for a null argument, so a null value pairs with
	 * -1 only after set(Object) gets null.
	 */
	private Object value = null;
	/*
	 * Type codes: 1 boolean, 2 byte, 3 char, 4 short, 5 int, 6 long, 7 float,
	 * 8 double, 10 other object, 11 string, 12 element, 13 document,
	 * 14 document fragment, 15 map, 16 list, 17 date, -1 null.
	 */
	private int type = -1;

	/**
	 * Starts empty: value null and code -1, so getString gives "null".
	 */
	public Variant() {
	}
	public Variant(Variant v) {
		set(v);
	}
	public Variant(String v) {
		set(v);
	}
	public Variant(boolean v) {
		set(v);
	}
	public Variant(Boolean v) {
		set(v);
	}
	public Variant(byte v) {
		set(v);
	}
	public Variant(Byte v) {
		set(v);
	}
	public Variant(char v) {
		set(v);
	}
	public Variant(Character v) {
		set(v);
	}
	public Variant(short v) {
		set(v);
	}
	public Variant(Short v) {
		set(v);
	}
	public Variant(int v) {
		set(v);
	}
	public Variant(Integer v) {
		set(v);
	}
	public Variant(long v) {
		set(v);
	}
	public Variant(Long v) {
		set(v);
	}
	public Variant(float v) {
		set(v);
	}
	public Variant(Float v) {
		set(v);
	}
	public Variant(double v) {
		set(v);
	}
	public Variant(Double v) {
		set(v);
	}
	public Variant(Element v) {
		set(v);
	}
	public Variant(Document v) {
		set(v);
	}
	public Variant(DocumentFragment v) {
		set(v);
	}
	public Variant(Map v) {
		set(v);
	}
	public Variant(List v) {
		set(v);
	}
	public Variant(Date v) {
		set(v);
	}
	/**
	 * Overloads are picked by the argument's static type; this one finds the code at run time
	 * through set(Object), so a String passed as Object still gets 11.
	 */
	public Variant(Object v) {
		set(v);
	}

	public int getType() {
		return type;
	}
	public boolean isNull() {
		return value == null;
	}

	/**
	 * Copies the reference and the code, so both Variants share one mutable object such as a Map
	 * or Element; a null argument throws NullPointerException.
	 */
	public void set(Variant v) {
		value = v.value;
		type = v.type;
	}
	public void set(String v) {
		value = v;
		type = 11;
	}
	public void set(boolean v) {
		value = new Boolean(v);
		type = 1;
	}
	public void set(Boolean v) {
		value = v;
		type = 1;
	}
	public void set(byte v) {
		value = new Byte(v);
		type = 2;
	}
	public void set(Byte v) {
		value = v;
		type = 2;
	}
	public void set(char v) {
		value = new Character(v);
		type = 3;
	}
	public void set(Character v) {
		value = v;
		type = 3;
	}
	public void set(short v) {
		value = new Short(v);
		type = 4;
	}
	public void set(Short v) {
		value = v;
		type = 4;
	}
	public void set(int v) {
		value = new Integer(v);
		type = 5;
	}
	public void set(Integer v) {
		value = v;
		type = 5;
	}
	public void set(long v) {
		value = new Long(v);
		type = 6;
	}
	public void set(Long v) {
		value = v;
		type = 6;
	}
	public void set(float v) {
		value = new Float(v);
		type = 7;
	}
	public void set(Float v) {
		value = v;
		type = 7;
	}
	public void set(double v) {
		value = new Double(v);
		type = 8;
	}
	public void set(Double v) {
		value = v;
		type = 8;
	}
	public void set(Element v) {
		value = v;
		type = 12;
	}
	public void set(Document v) {
		value = v;
		type = 13;
	}
	public void set(DocumentFragment v) {
		value = v;
		type = 14;
	}
	public void set(Map v) {
		value = v;
		type = 15;
	}
	public void set(List v) {
		value = v;
		type = 16;
	}
	public void set(Date v) {
		value = v;
		type = 17;
	}
	/**
	 * A Variant argument is unwrapped first so codes never nest. The chain order decides overlaps:
	 * an object implementing both Map and List gets 15. Anything else non-null gets 10, and null
	 * gets -1.
	 */
	public void set(Object v) {
		if (v instanceof Variant) {
			type = ((Variant) v).type;
			value = ((Variant) v).value;
			return;
		}

		if (v instanceof Element) {
			type = 12;
		} else if (v instanceof Document) {
			type = 13;
		} else if (v instanceof DocumentFragment) {
			type = 14;
		} else if (v instanceof String) {
			type = 11;
		} else if (v instanceof Boolean) {
			type = 1;
		} else if (v instanceof Byte) {
			type = 2;
		} else if (v instanceof Character) {
			type = 3;
		} else if (v instanceof Short) {
			type = 4;
		} else if (v instanceof Integer) {
			type = 5;
		} else if (v instanceof Long) {
			type = 6;
		} else if (v instanceof Float) {
			type = 7;
		} else if (v instanceof Double) {
			type = 8;
		} else if (v instanceof Map) {
			type = 15;
		} else if (v instanceof List) {
			type = 16;
		} else if (v instanceof Date) {
			type = 17;
		} else if (v != null) {
			type = 10;
		} else {
			type = -1;
		}

		value = v;
	}

	public String getString() {
		// A null value yields the text "null" whatever the code; the XML getters then fail to
		// parse it and return null.
		if (value == null) return "null";
		switch (type) {
			case 11:
				return (String) value;
			case 12:
			case 13:
			case 14:
				// false leaves out the XML declaration, so element text starts directly with its
				// tag.
				return XMLWriter.toString((Node) value, false);
			case 17:
				synchronized (IDF) {
					// Gives eight date digits, a literal T and HH:mm:ss, the form getDate parses
					// back.
					return IDF.format((Date) value);
				}
			default:
				return value.toString();
		}
	}

	/**
	 * Numeric codes count as true only when exactly one, so 2 or 0.5 give false.
	 */
	public boolean getBoolean() {
		switch (type) {
			case 1:
				return ((Boolean) value).booleanValue();
			case 2:
				return ((Byte) value).byteValue() == 1;
			case 4:
				return ((Short) value).shortValue() == 1;
			case 5:
				return ((Integer) value).intValue() == 1;
			case 6:
				return ((Long) value).longValue() == 1;
			case 7:
				return ((Float) value).floatValue() == 1F;
			case 8:
				return ((Double) value).doubleValue() == 1D;
			default:
				// All other codes, chars included, match the lower-cased text against the
				// bracketed list: "Yes" becomes "[yes]" and is found, while "es" becomes "[es]",
				// which the brackets stop from matching inside "[yes]". A null value throws here.
				return ("[true][yes][1][y][on]".indexOf("["+value.toString().toLowerCase()+"]") != -1);
		}
	}

	/**
	 * Narrowing keeps only the low eight bits, so int 300 gives 44 and 128 gives -128; floats and
	 * doubles are first truncated toward zero to an int. Text goes through Byte.parseByte, which
	 * throws NumberFormatException for "1.5" or "300".
	 */
	public byte getByte() {
		switch (type) {
			case 1:
				return ((Boolean) value).booleanValue() ? (byte) 1 : (byte) 0;
			case 2:
				return ((Byte) value).byteValue();
			case 3:
				return (byte) ((Character) value).charValue();
			case 4:
				return (byte) ((Short) value).shortValue();
			case 5:
				return (byte) ((Integer) value).intValue();
			case 6:
				return (byte) ((Long) value).longValue();
			case 7:
				return (byte) ((Float) value).floatValue();
			case 8:
				return (byte) ((Double) value).doubleValue();
			default:
				return Byte.parseByte(value.toString());
		}
	}

	public char getChar() {
		switch (type) {
			case 1:
				// A boolean becomes 'y' or 'n'; getBoolean reads a char through its word list, so
				// 'y' maps back to true and 'n' to false.
				return ((Boolean) value).booleanValue() ? 'y' : 'n';
			case 2:
				return (char) ((Byte) value).byteValue();
			case 3:
				return ((Character) value).charValue();
			case 4:
				return (char) ((Short) value).shortValue();
			case 5:
				// Numbers become UTF-16 code units by cast, so 65 gives 'A'.
				return (char) ((Integer) value).intValue();
			case 6:
				return (char) ((Long) value).longValue();
			case 7:
				return (char) ((Float) value).floatValue();
			case 8:
				return (char) ((Double) value).doubleValue();
			default:
				// Text gives its first character; an empty string throws
				// StringIndexOutOfBoundsException.
				return value.toString().charAt(0);
		}
	}

	public short getShort() {
		switch (type) {
			case 1:
				return ((Boolean) value).booleanValue() ? (short) 1 : (short) 0;
			case 2:
				return ((Byte) value).byteValue();
			case 3:
				return (short) ((Character) value).charValue();
			case 4:
				return ((Short) value).shortValue();
			case 5:
				return (short) ((Integer) value).intValue();
			case 6:
				return (short) ((Long) value).longValue();
			case 7:
				return (short) ((Float) value).floatValue();
			case 8:
				return (short) ((Double) value).doubleValue();
			default:
				// Same scheme as getByte with 16 bits: int 70000 becomes 4464.
				return Short.parseShort(value.toString());
		}
	}

	public int getInt() {
		switch (type) {
			case 1:
				return ((Boolean) value).booleanValue() ? 1 : 0;
			case 2:
				return ((Byte) value).byteValue();
			case 3:
				// A char gives its code, so 'A' returns 65.
				return ((Character) value).charValue();
			case 4:
				return ((Short) value).shortValue();
			case 5:
				return ((Integer) value).intValue();
			case 6:
				// Only the low 32 bits remain, so 4294967297L gives 1.
				return (int) ((Long) value).longValue();
			case 7:
				// Truncates toward zero, so -2.9 gives -2; NaN gives 0.
				return (int) ((Float) value).floatValue();
			case 8:
				return (int) ((Double) value).doubleValue();
			default:
				// Text such as "12" parses, but "12.0" or " 12" throws NumberFormatException.
				return Integer.parseInt(value.toString());
		}
	}

	public long getLong() {
		switch (type) {
			case 1:
				return ((Boolean) value).booleanValue() ? 1L : 0L;
			case 2:
				return ((Byte) value).byteValue();
			case 3:
				return ((Character) value).charValue();
			case 4:
				return ((Short) value).shortValue();
			case 5:
				return ((Integer) value).intValue();
			case 6:
				return ((Long) value).longValue();
			case 7:
				return (long) ((Float) value).floatValue();
			case 8:
				return (long) ((Double) value).doubleValue();
			default:
				return Long.parseLong(value.toString());
		}
	}

	public float getFloat() {
		switch (type) {
			case 1:
				return ((Boolean) value).booleanValue() ? 1F : 0F;
			case 2:
				return ((Byte) value).byteValue();
			case 3:
				return ((Character) value).charValue();
			case 4:
				return ((Short) value).shortValue();
			case 5:
				return ((Integer) value).intValue();
			case 6:
				// Widening a long to float can lose low digits: 16777217 becomes 16777216.0.
				return ((Long) value).longValue();
			case 7:
				return ((Float) value).floatValue();
			case 8:
				return (float) ((Double) value).doubleValue();
			default:
				return Float.parseFloat(value.toString());
		}
	}

	public double getDouble() {
		switch (type) {
			case 1:
				return ((Boolean) value).booleanValue() ? 1D : 0D;
			case 2:
				return ((Byte) value).byteValue();
			case 3:
				return ((Character) value).charValue();
			case 4:
				return ((Short) value).shortValue();
			case 5:
				return ((Integer) value).intValue();
			case 6:
				return ((Long) value).longValue();
			case 7:
				return ((Float) value).floatValue();
			case 8:
				return ((Double) value).doubleValue();
			default:
				return Double.parseDouble(value.toString());
		}
	}

	/**
	 * Other codes parse the string form into a new Document and return its root, so a stored
	 * Document yields a copy of its root, not the original node. Unparsable text gives null.
	 */
	public Element getElement() {
		if (type == 12)
			return (Element) value;
		Document d = parseDocument(toString());
		if (d != null) return d.getDocumentElement();
		return null;
	}

	public Document getDocument() {
		if (type == 13)
			return  (Document) value;
		// Reparsing builds a separate Document, so changes to it never reach a stored Element or
		// fragment.
		return parseDocument(toString());
	}

	public DocumentFragment getDocumentFragment() {
		if (type == 14)
			return (DocumentFragment) value;
		Document d = parseDocument(toString());
		if (d != null) {
			DocumentFragment f = d.createDocumentFragment();
			// appendChild moves the root out of the parsed document into the fragment. The text
			// must have a single root element, or parsing fails and null is returned.
			f.appendChild(d.getDocumentElement());
			return f;
		}
		return null;
	}

	/**
	 * Builds a new factory on each call and returns null on any failure, whether malformed text or
	 * a parser that rejects one of the feature names.
	 */
	private Document parseDocument(String s) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// never resolve external entities or DTDs from parsed text
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return factory
				.newDocumentBuilder().parse(new InputSource(new StringReader(s)));
		} catch(Exception e) {}
		return null;
	}

	public Map getMap() {
		// No conversion: every other code, a string included, gives null; getList works the same
		// way.
		if (type == 15) return (Map) value;
		return null;
	}

	public List getList() {
		if (type == 16) return (List) value;
		return null;
	}

	public Date getDate() {
		if (type == 17) return (Date) value;
		// Other codes parse the string form with the shared pattern, reading only a matching start
		// of the text. A failed parse gives null, and so does a null value, whose toString throws
		// inside the try.
		try {
			synchronized (IDF) {
				return IDF.parse(value.toString());
			}
		} catch (Exception e) {}
		return null;
	}

	public Object getObject() {
		return value;
	}

	public String toString() {
		return getString();
	}
}
