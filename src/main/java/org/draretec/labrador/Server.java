package org.draretec.labrador;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.draretec.labrador.objects.ObjectResolver;
import org.draretec.labrador.xmlrpc.XMLRPCHandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves the published objects over HTTP: every exchange goes to the global Broker. The server
 * runs on one thread, since XMLRPCHandler shares one parser between requests.
 */
public final class Server {
	private Server() {
	}

	/**
	 * Registers the ObjectResolver and an XMLRPCHandler with the Broker and serves on the port;
	 * port 0 takes a free one, which the returned server's address tells.
	 */
	public static HttpServer start(int port) throws IOException {
		ObjectResolver.initialize();
		Broker.getInstance().addHandler(new XMLRPCHandler());
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					Broker.getInstance().processRequest(
						new ExchangeRequest(exchange), new ExchangeResponse(exchange));
				} catch (RequestException e) {
					send(exchange, 404, "text/plain", String.valueOf(e.getMessage()));
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void send(HttpExchange exchange, int status, String contentType, String text)
		throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * The exchange's path; a POST has content, read as UTF-8.
	 */
	private static class ExchangeRequest implements Request {
		private HttpExchange exchange;

		ExchangeRequest(HttpExchange exchange) {
			this.exchange = exchange;
		}

		public boolean hasContent() {
			return exchange.getRequestMethod().equals("POST");
		}

		public String getPath() {
			return exchange.getRequestURI().getPath();
		}

		public Reader getReader() {
			return new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Collects the reply; the first close sends it, later ones do nothing.
	 */
	private static class ExchangeResponse implements Response {
		private HttpExchange exchange;
		private StringWriter writer = new StringWriter();
		private boolean sent = false;

		ExchangeResponse(HttpExchange exchange) {
			this.exchange = exchange;
		}

		public Writer getWriter() {
			return writer;
		}

		public void close() {
			if (sent) return;
			sent = true;
			try {
				send(exchange, 200, "text/xml", writer.toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
