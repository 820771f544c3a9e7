package org.draretec.labrador;

/**
 * Serves one protocol: says which requests it takes, which id they name, and runs them on an
 * Instance of that id.
 */
public interface Handler {
	public boolean isRequestValid(Request request);

	public String getInstanceID(Request request);

	public void processRequest(Request request, Response response, Instance instance)
		throws RequestException;
}
