/*
 * Tests an XML-RPC handler end to end through the Broker singleton, using in-memory requests and
 * responses. A Sample object is registered under a path before any test runs, and each test posts
 * a methodCall body to that path and reads back the text written by the time the response is
 * closed. One test checks how each kind of parameter is converted into Java arguments, one checks
 * how return values are serialized, and one checks fault replies. The static Sample keeps the
 * arguments of its last call, and the tests read them right after calling.
 */
package org.draretec.labrador.xmlrpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.draretec.labrador.Broker;
import org.draretec.labrador.Request;
import org.draretec.labrador.Response;
import org.draretec.labrador.objects.ObjectResolver;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLRPCHandlerTest {
	/**
	 * Matches the dateTime.iso8601 text the handler reads and writes; it parses in the JVM's
	 * default time zone and builds expected dates.
	 */
	private static final SimpleDateFormat IDF = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");

	/**
	 * Remote target: take records its converted arguments, and all returns one value of each kind
	 * the writer handles.
	 */
	public static class Sample {
		public Object[] args;

		/**
		 * The declared types steer conversion: the i4 value lands in long a, and the untyped "3"
		 * inside the array becomes an int because j is int[].
		 */
		public String take(long a, int b, boolean c, boolean d, String e, double f, Date g,
			byte[] h, Map i, int[] j, List k, String l, String m, String n) {
			// Primitives are boxed here, so assertions compare with 1L, -2, true and 2.5D.
			args = new Object[] { a, b, c, d, e, f, g, h, i, j, k, l, m, n };
			return "ok";
		}

		/**
		 * Order matters: writesEachValueType expects the serialized values in exactly this order,
		 * ending with the DOM element and null.
		 */
		public List all() throws Exception {
			// The element carries an attribute, a text node with an ampersand, a CDATA section and
			// a comment, so every kind of escaping in the serialized markup is tested.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element x = doc.createElement("x");
			x.setAttribute("a", "1");
			x.appendChild(doc.createTextNode("t&u"));
			x.appendChild(doc.createCDATASection("<&>"));
			x.appendChild(doc.createComment("&"));
			Map map = new HashMap();
			map.put("k<", "v");
			return new ArrayList(Arrays.asList(new Object[] { true, false, 7, 8L, 2.5D, 1.5F, "a<b&c", 'z',
				IDF.parse("20260102T03:04:05"), new byte[] { 1, 2, 3 }, new int[] { 4, 5 }, map, x, null }));
		}
	}

	/**
	 * Shared by all tests; every call to take overwrites args.
	 */
	private static Sample sample = new Sample();

	@BeforeClass
	public static void publish() {
		// Must run before register so the resolver is ready.
		ObjectResolver.initialize();
		Broker.getInstance().addHandler(new XMLRPCHandler());
		// The request path in call prefixes this registered path with "/xmlrpc".
		ObjectResolver.register("/rpc/sample", sample);
	}

	@AfterClass
	public static void unpublish() {
		ObjectResolver.unregister("/rpc/sample");
	}

	/**
	 * Sends the body through the Broker and gives all it wrote by its last close, without line
	 * breaks.
	 */
	private static String call(final String body) throws Exception {
		final StringWriter writer = new StringWriter();
		// One-element array so the anonymous Response can hand the text back; it stays null if
		// close is never called.
		final String[] reply = new String[1];
		Broker.getInstance().processRequest(new Request() {
			public boolean hasContent() { return true; }
			public String getPath() { return "/xmlrpc/rpc/sample"; }
			public Reader getReader() { return new StringReader(body); }
		}, new Response() {
			public Writer getWriter() { return writer; }
			public void close() {
				// Stripping newlines lets expected replies be single-line strings.
				reply[0] = writer.toString().replace("\n", "");
			}
		});
		return reply[0];
	}

	/**
	 * The params text is inserted unescaped, so callers pass ready-made XML.
	 */
	private static String method(String name, String params) {
		return "<?xml version=\"1.0\"?><methodCall><methodName>" + name + "</methodName><params>"
			+ params + "</params></methodCall>";
	}

	private static String param(String value) {
		return "<param><value>" + value + "</value></param>";
	}

	@Test
	public void passesEachValueType() throws Exception {
		// Also covers a base64 value with a trailing newline, an untyped value keeping its
		// surrounding spaces, an empty string, and nested and empty arrays.
		String reply = call(method("take", param("<i4>1</i4>") + param("<int>-2</int>")
			+ param("<boolean>1</boolean>") + param("<boolean>0</boolean>")
			+ param("<string>a&lt;b</string>") + param("<double>2.5</double>")
			+ param("<dateTime.iso8601>20260102T03:04:05</dateTime.iso8601>")
			+ param("<base64>AQID\n</base64>")
			+ param("<struct><member><name>k</name><value><array><data><value><i4>1</i4></value>"
				+ "</data></array></value></member><member><name>n</name><value><int>7</int></value>"
				+ "</member></struct>")
			+ param("<array><data><value><i4>1</i4></value><value><int>2</int></value>"
				+ "<value>3</value></data></array>")
			+ param("<array><data><value><array><data><value>x</value></data></array></value>"
				+ "<value><array><data/></array></value></data></array>")
			+ param(" bare text ") + param("<string></string>") + param("<string> &lt; </string>")));
		assertEquals("<?xml version=\"1.0\"?><methodResponse><params><param><value><string>ok</string>"
			+ "</value></param></params></methodResponse>", reply);

		Object[] args = sample.args;
		assertEquals(Arrays.asList(new Object[] { 1L, -2, true, false, "a<b", 2.5D,
			IDF.parse("20260102T03:04:05") }), Arrays.asList(args).subList(0, 7));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) args[7]);
		Map struct = (Map) args[8];
		// Inside a Map no target type exists, so the array becomes a List and i4 becomes a Long.
		assertEquals(Arrays.asList(new Object[] { 1L }), struct.get("k"));
		assertEquals(7, struct.get("n"));
		assertArrayEquals(new int[] { 1, 2, 3 }, (int[]) args[9]);
		// An empty data element yields an empty list.
		assertEquals(Arrays.asList(new Object[] { Arrays.asList(new Object[] { "x" }), new ArrayList() }), args[10]);
		assertEquals(" bare text ", args[11]);
		assertEquals("", args[12]);
		assertEquals(" < ", args[13]);
	}

	@Test
	public void writesEachValueType() throws Exception {
		String reply = call(method("all", ""));
		// Integer is written as i4 and Long as int; float widens to double; char and the DOM
		// element become strings, the element's already-escaped text escaped again.
		String[] values = { "<boolean>1</boolean>", "<boolean>0</boolean>", "<i4>7</i4>", "<int>8</int>",
			"<double>2.5</double>", "<double>1.5</double>", "<string>a&lt;b&amp;c</string>", "<string>z</string>",
			"<dateTime.iso8601>20260102T03:04:05</dateTime.iso8601>", "<base64>AQID</base64>",
			"<array><data><value><i4>4</i4></value><value><i4>5</i4></value></data></array>",
			"<struct><member><name>k&lt;</name><value><string>v</string></value></member></struct>",
			"<string>&lt;x a=\"1\">t&amp;amp;u&lt;![CDATA[&lt;&amp;&gt;]]&gt;&lt;!--&amp;-->&lt;/x></string>",
			"<nil/>" };
		StringBuffer expected = new StringBuffer("<?xml version=\"1.0\"?><methodResponse><params><param>"
			+ "<value><array><data>");
		for (int i = 0; i < values.length; i++)
			expected.append(values[i].equals("<nil/>") ? "<value><nil/></value>" : "<value>" + values[i] + "</value>");
		expected.append("</data></array></value></param></params></methodResponse>");
		assertEquals(expected.toString(), reply);
	}

	private static void assertFault(String message, String reply) {
		assertTrue(reply, reply.startsWith("<?xml version=\"1.0\"?><methodResponse><fault><value><struct>"));
		// Given startsWith, equal first and last positions mean exactly one methodResponse, so no
		// success reply came before the fault.
		assertEquals(reply, reply.indexOf("<methodResponse>"), reply.lastIndexOf("<methodResponse>"));
		assertTrue(reply, reply.contains("<name>faultCode</name><value><i4>500</i4></value>"));
		assertTrue(reply, reply.contains("<name>faultString</name><value><string>" + message + "</string>"));
	}

	@Test
	public void answersFaults() throws Exception {
		// Truncated input is reported with the parser's own message; the other cases cover an
		// unknown element, stray text in params, a bad int and an unknown method.
		assertFault("XML document structures must start and end within the same entity.",
			call("<methodCall><methodName>all"));
		assertFault("Invalid Parse State: bogus in methodCall",
			call("<methodCall><bogus/><methodName>all</methodName></methodCall>"));
		assertFault("Invalid Parse State: params",
			call(method("all", "stray")));
		assertFault("For input string: \"x\"",
			call(method("take", param("<int>x</int>"))));
		assertFault("Method 'nope' Not Found", call(method("nope", "")));
	}
}
