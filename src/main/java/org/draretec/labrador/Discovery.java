package org.draretec.labrador;

/**
 * Describes the methods an object exposes. Types are the codes of types.Types.
 */
public interface Discovery {
	public String[] listMethods();

	public int getParamCount(String methodName);

	public String[] listParams(String methodName);

	public int getReturnType(String methodName);

	public boolean isReturnArray(String methodName);

	public int getParamType(String methodName, int index);

	public boolean isParamArray(String methodName, int index);
}
