package org.draretec.labrador;

import java.util.ArrayList;
import java.util.List;

/**
 * The one global broker: hands each request to the first handler that takes it, and runs it on an
 * Instance from the first resolver that knows its id.
 */
public final class Broker {
	private static final Broker broker = new Broker();
	private List resolvers = new ArrayList();
	private List handlers = new ArrayList();

	private Broker() {
	}

	public static Broker getInstance() {
		return broker;
	}

	/**
	 * Gives the id exactly one leading '/', so "foo", "/foo" and "//foo" are one id.
	 */
	public static String normalizeID(String id) {
		int i = 0;
		while (i < id.length() && id.charAt(i) == '/') i++;
		return "/" + id.substring(i);
	}

	public synchronized void addResolver(Resolver resolver) {
		resolvers.add(resolver);
	}

	public synchronized void addHandler(Handler handler) {
		handlers.add(handler);
	}

	/**
	 * The first resolver that takes the normalized id, or null.
	 */
	public synchronized Resolver getResolver(String id) {
		String oid = normalizeID(id);
		for (int i = 0; i < resolvers.size(); i++) {
			Resolver resolver = (Resolver) resolvers.get(i);
			if (resolver.isIDValid(oid)) return resolver;
		}
		return null;
	}

	private synchronized Handler getHandler(Request request) {
		for (int i = 0; i < handlers.size(); i++) {
			Handler handler = (Handler) handlers.get(i);
			if (handler.isRequestValid(request)) return handler;
		}
		return null;
	}

	public void processRequest(Request request, Response response) throws RequestException {
		Handler handler = getHandler(request);
		if (handler == null)
			throw new RequestException("No handler for " + request.getPath());
		String id = normalizeID(handler.getInstanceID(request));
		Resolver resolver = getResolver(id);
		if (resolver == null)
			throw new RequestException("No object published as " + id);
		Instance instance = resolver.getInstance(id);
		handler.processRequest(request, response, instance);
		instance.close();
	}
}
