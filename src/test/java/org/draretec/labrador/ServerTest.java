/*
 * Runs the real HTTP server on a free port with one Greeter object published, then drives it with
 * plain HttpURLConnection calls. A helper sends a GET or an XML-RPC POST and returns the status,
 * Content-Type and body, and each test checks one of these. Success and method failures both come
 * back as status 200. Broker errors come back as status 404, with the RequestException message as
 * plain text.
 */
package org.draretec.labrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.draretec.labrador.objects.ObjectResolver;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ServerTest {
	public static class Greeter {
		public String greet(String name) {
			return "Hello, " + name + " \u00e9";
		}
	}

	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, and send reads that port back from
		// server.getAddress().
		server = Server.start(0);
		// Requests name this id as the path after "/xmlrpc", as the 404 message in
		// answersUnknownIdAndMethod shows.
		ObjectResolver.register("/web/greeter", new Greeter());
	}

	@AfterClass
	public static void stop() {
		ObjectResolver.unregister("/web/greeter");
		server.stop(0);
	}

	/**
	 * Gives the status, the Content-Type and the body; a null body makes a GET.
	 */
	private static String[] send(String path, String body) throws Exception {
		URL url = new URL("http://localhost:" + server.getAddress().getPort() + path);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml");
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		int status = c.getResponseCode();
		// HttpURLConnection throws from getInputStream on error statuses such as 404, so those
		// bodies are read from the error stream.
		InputStream in = (status == 200) ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// All bytes are collected before decoding, so a multi-byte UTF-8 character is never split
		// between reads.
		for (int b; (b = in.read()) != -1; ) bytes.write(b);
		return new String[] { "" + status, c.getContentType(),
			new String(bytes.toByteArray(), StandardCharsets.UTF_8) };
	}

	/**
	 * The parameter goes into the XML as it is, so it must not hold markup characters such as '<'
	 * or '&'.
	 */
	private static String call(String method, String param) {
		return "<?xml version=\"1.0\"?><methodCall><methodName>" + method + "</methodName><params>"
			+ "<param><value><string>" + param + "</string></value></param></params></methodCall>";
	}

	@Test
	public void servesCallOverHttp() throws Exception {
		// Non-ASCII text in both the request and the reply checks that the request is read as
		// UTF-8 and the reply is written as UTF-8.
		String[] reply = send("/xmlrpc/web/greeter", call("greet", "J\u00fcrgen"));
		assertEquals("200", reply[0]);
		assertEquals("text/xml", reply[1]);
		assertEquals("<?xml version=\"1.0\"?>\n<methodResponse><params><param>\n<value>\n"
			+ "<string>Hello, J\u00fcrgen \u00e9</string>\n</value>\n</param></params></methodResponse>\n",
			reply[2]);
	}

	@Test
	public void answersUnknownIdAndMethod() throws Exception {
		// An id with no resolver makes Broker throw, and the handler in Server turns that into a
		// 404 carrying the message.
		String[] reply = send("/xmlrpc/web/nobody", call("greet", "x"));
		assertEquals("404", reply[0]);
		assertEquals("No object published as /web/nobody", reply[2]);
		// A GET has no content, and the expected message shows that no handler takes such a
		// request.
		reply = send("/xmlrpc/web/greeter", null);
		assertEquals("404", reply[0]);
		assertEquals("No handler for /xmlrpc/web/greeter", reply[2]);

		// An unknown method is not an HTTP error: the request reaches the object, and the failure
		// is sent as an XML-RPC fault with status 200.
		reply = send("/xmlrpc/web/greeter", call("wave", "x"));
		assertEquals("200", reply[0]);
		assertTrue(reply[2], reply[2].contains("<methodResponse><fault>"));
		assertTrue(reply[2], reply[2].contains("<string>Method 'wave' Not Found</string>"));
	}
}
