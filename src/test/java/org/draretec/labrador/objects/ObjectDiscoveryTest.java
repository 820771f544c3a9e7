/*
 * Builds ObjectDiscovery straight from classes and checks which public methods it exposes, along
 * with their parameter names and their type codes from Types. A method appears to be listed only
 * when its return type and every parameter type map to a code. Overloads count only when exactly
 * one of them is supported. Two supported methods with the same name make construction fail.
 */
package org.draretec.labrador.objects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.junit.Test;

public class ObjectDiscoveryTest {
	public static class Sample {
		/**
		 * Names the parameters of add, so listParams returns these names in place of generated
		 * ones.
		 */
		public static final String[] PARAMS_add = { "a", "b" };
		/**
		 * Gives two names for a one-parameter method, and the test expects these names to be
		 * ignored in favour of "arg0".
		 */
		public static final String[] PARAMS_named = { "too", "many" };

		public int add(int a, int b) { return a + b; }
		/**
		 * A double[] gives code 8 as an array. The Double wrapper also gives 8, because wrappers
		 * share the code of their primitive.
		 */
		public double[] scale(double[] v, Double f) { return v; }
		/**
		 * HashMap gives 15 because it is assignable to Map, and Character gives 3, the same code
		 * as char.
		 */
		public HashMap info(String s, Date d, List l, Element e, Character c) { return null; }
		public String named(String s) { return s; }
		public Map[] maps(byte[] b) { return null; }
		public ArrayList list(long[] l) { return null; }
		/**
		 * Types.typeOf matches an array only when its component is exactly one of JAVA_TYPES, so
		 * ArrayList[] gives -1 and the method is left out.
		 */
		public ArrayList[] lists() { return null; }

		/**
		 * An Object return gives -1. The same is true of int[][], Integer[] and an Object
		 * parameter, so none of the methods from here on is expected in the list.
		 */
		public Object any(int x) { return null; }
		public int grid(int[][] g) { return 0; }
		public int wrapped(Integer[] x) { return 0; }
		public int object(Object o) { return 0; }
		public void nothing() { }
		/**
		 * Static and package-private methods are expected to be left out too, whatever their
		 * types.
		 */
		public static int stat() { return 0; }
		int hidden() { return 0; }
	}

	public static class Overloads {
		public int go(int a) { return a; }
		/**
		 * The Object return makes this overload unsupported, so only go(int) counts and no
		 * duplicate is reported.
		 */
		public Object go(String s) { return s; }
	}

	public static class UnsupportedOverload {
		public int go(int a) { return a; }
		public int go(Object o) { return 0; }
	}

	/**
	 * Both overloads map to codes, so neither can be dropped and construction must fail.
	 */
	public static class Duplicates {
		public int go(int a) { return a; }
		public int go(String s) { return 0; }
	}

	@Test
	public void discoversSupportedMethods() throws Exception {
		ObjectDiscovery d = new ObjectDiscovery(Sample.class);
		String[] methods = d.listMethods();
		// The method list is sorted first, since reflection gives no fixed method order.
		Arrays.sort(methods);
		assertArrayEquals(new String[] { "add", "info", "list", "maps", "named", "scale" }, methods);

		assertArrayEquals(new String[] { "a", "b" }, d.listParams("add"));
		assertArrayEquals(new String[] { "arg0" }, d.listParams("named"));
		assertEquals(2, d.getParamCount("add"));
		assertEquals(5, d.getReturnType("add"));
		assertEquals(5, d.getParamType("add", 1));
		assertFalse(d.isReturnArray("add"));

		assertTrue(d.isReturnArray("scale"));
		assertEquals(8, d.getReturnType("scale"));
		assertTrue(d.isParamArray("scale", 0));
		assertEquals(8, d.getParamType("scale", 1));
		assertFalse(d.isParamArray("scale", 1));

		assertEquals(15, d.getReturnType("info"));
		int[] types = new int[5];
		for (int i = 0; i < 5; i++) types[i] = d.getParamType("info", i);
		assertArrayEquals(new int[] { 11, 17, 16, 12, 3 }, types);

		assertEquals(15, d.getReturnType("maps"));
		assertTrue(d.isReturnArray("maps"));
		assertEquals(2, d.getParamType("maps", 0));
		assertEquals(16, d.getReturnType("list"));
		assertEquals(6, d.getParamType("list", 0));

		// Asking about an unknown method, or a parameter index past the count, gives -1. An
		// unknown method's parameter count is 0.
		assertEquals(-1, d.getReturnType("nope"));
		assertEquals(-1, d.getParamType("add", 2));
		assertEquals(0, d.getParamCount("nope"));
	}

	@Test
	public void rejectsDuplicateMethods() throws Exception {
		assertArrayEquals(new String[] { "go" }, new ObjectDiscovery(Overloads.class).listMethods());
		assertArrayEquals(new String[] { "go" }, new ObjectDiscovery(UnsupportedOverload.class).listMethods());
		try {
			new ObjectDiscovery(Duplicates.class);
			fail("two exposed go methods");
		} catch (Exception e) {
			assertEquals("Duplicate Exposed Method 'go'", e.getMessage());
		}
	}
}
