/*
 * Checks how ids are normalized and how objects are published and removed. Objects are published
 * through ObjectResolver.register, with an explicit or a generated id, or through SimpleObject's
 * own register and unregister. An id counts as published when Broker.getResolver finds a resolver
 * for it, which is also how the Broker resolves ids during requests.
 */
package org.draretec.labrador.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.draretec.labrador.Broker;
import org.junit.BeforeClass;
import org.junit.Test;

public class ObjectResolverTest {
	public static class Pet extends SimpleObject {
		public Pet() {
		}

		public Pet(String id) {
			super(id);
		}

		public String name() {
			return "rex";
		}
	}

	@BeforeClass
	public static void initialize() {
		// Runs once, before any test registers an object.
		ObjectResolver.initialize();
	}

	private static boolean published(String id) {
		return Broker.getInstance().getResolver(id) != null;
	}

	@Test
	public void normalizesIds() {
		assertEquals("/foo", Broker.normalizeID("foo"));
		assertEquals("/foo", Broker.normalizeID("/foo"));
		assertEquals("/a/b", Broker.normalizeID("//a/b"));
		// Even an empty id gets its single leading slash.
		assertEquals("/", Broker.normalizeID(""));
	}

	@Test
	public void publishesUnderExplicitId() {
		Object obj = new Object();
		// register returns the normalized id, and both spellings of the id find the object
		// afterwards.
		assertEquals("/pub/one", ObjectResolver.register("pub/one", obj));
		assertTrue(published("/pub/one"));
		assertTrue(published("pub/one"));
		ObjectResolver.unregister("/pub/one");
		assertFalse(published("pub/one"));
		assertNull(Broker.getInstance().getResolver("never/published"));
	}

	@Test
	public void publishesUnderGeneratedId() {
		String a = ObjectResolver.register(new Pet());
		String b = ObjectResolver.register(new Pet());
		// A generated id is "/" followed by 32 lowercase hex digits, and each registration gets a
		// different one.
		assertTrue(a, a.matches("/[0-9a-f]{32}"));
		assertFalse(a.equals(b));
		assertTrue(published(a));
		assertNotNull(Broker.getInstance().getResolver(a).getInstance(a).getDiscovery());
		ObjectResolver.unregister(a);
		ObjectResolver.unregister(b);
		assertFalse(published(a));
	}

	@Test
	public void simpleObjectPublishesItself() {
		Pet pet = new Pet();
		// The id expected for a no-argument SimpleObject is its class name with dots turned into
		// slashes, keeping the '$'.
		String id = "/org/draretec/labrador/objects/ObjectResolverTest$Pet";
		assertEquals(id, pet.register());
		// Registering an object that is already published keeps its first id and ignores "other".
		assertEquals(id, pet.register("other"));
		assertTrue(published(id));
		pet.unregister();
		assertFalse(published(id));

		// Once unregistered, the same object can be registered again, and unregister removes that
		// new publication too.
		String generated = pet.register();
		assertTrue(published(generated));
		pet.unregister();
		assertFalse(published(generated));

		// The constructor that takes an id publishes the object under that id at once.
		Pet named = new Pet("foo");
		assertSame(Broker.getInstance().getResolver("/foo"), Broker.getInstance().getResolver("foo"));
		// Only Pet's own method is expected, so the methods SimpleObject supplies are not listed.
		assertEquals("[name]", java.util.Arrays.toString(
			Broker.getInstance().getResolver("/foo").getDiscovery("/foo").listMethods()));
		ObjectResolver.unregister("foo");
		assertFalse(published("/foo"));
		// The id was already removed on the line above, and unregister is expected to return
		// quietly anyway.
		named.unregister();
	}
}
