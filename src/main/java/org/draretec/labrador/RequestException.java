package org.draretec.labrador;

/**
 * A request that can't be served; the message says why.
 */
public class RequestException extends Exception {
	public RequestException(String message) {
		super(message);
	}
}
