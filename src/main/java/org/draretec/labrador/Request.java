package org.draretec.labrador;

import java.io.Reader;

/**
 * An incoming request: its path and, when it has content, a reader over it.
 */
public interface Request {
	public boolean hasContent();

	public String getPath();

	public Reader getReader();
}
