/*
 * Stores a method name and growable positional parameters for subclasses, which read them back and
 * implement invoke.
 */
package org.draretec.labrador.util;

import org.draretec.labrador.Instance;
import org.draretec.labrador.RequestException;

public abstract class BaseInstance implements Instance {
	private static final Object[] EmptyArgs = new Object[0];
	private String methodName;
	private Object[] args;

	public void setMethodName(String s) throws RequestException {
		methodName = s;
	}

	protected String getMethodName() {
		return methodName;
	}

	/**
	 * Grows to exactly i+1 slots, so setting index 2 first leaves 0 and 1 null; a negative index
	 * becomes RequestException.
	 */
	public void setParameter(int i, Object o) throws RequestException {
		try {
			if (args == null) {
				args = new Object[i+1];
			} else if (args.length < i+1) {
				Object a[] = new Object[i+1];
				System.arraycopy(args, 0, a, 0, args.length);
				args = a;
			}
			args[i] = o;
		} catch (Exception e) {
			throw new RequestException("Can't set parameter");
		}
	}

	protected Object[] getParameters() {
		// Before any parameter is set, this returns the shared empty array rather than null.
		return (args != null) ? args : EmptyArgs;
	}

	public void close() {
	}

	public abstract Object invoke() throws RequestException;
}
