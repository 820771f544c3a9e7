package org.draretec.labrador;

import java.io.Writer;

/**
 * The reply to a request: the handler writes it, then close sends it.
 */
public interface Response {
	public Writer getWriter();

	public void close();
}
