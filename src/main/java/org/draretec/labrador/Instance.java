package org.draretec.labrador;

/**
 * One call on a published object: the method name and positional parameters are set, then
 * invoke runs it and close ends the call.
 */
public interface Instance {
	public void setMethodName(String s) throws RequestException;

	public void setParameter(int i, Object o) throws RequestException;

	public Object invoke() throws RequestException;

	public void close();

	public Discovery getDiscovery();
}
