package org.draretec.labrador;

/**
 * Finds the objects published under ids.
 */
public interface Resolver {
	public boolean isIDValid(String id);

	public Instance getInstance(String id);

	public Discovery getDiscovery(String id);
}
