/*
 * Publishes a calculator under "/inst/calc" and calls it the way Broker.processRequest does. It
 * looks up a resolver, gets an Instance, sets the method name and the positional parameters,
 * invokes it and closes it. The tests show how each parameter is converted to the Java type that
 * its parameter needs. They also check the RequestException messages for unknown, failing and
 * duplicate methods.
 */
package org.draretec.labrador.objects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.draretec.labrador.Broker;
import org.draretec.labrador.Instance;
import org.draretec.labrador.RequestException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ObjectInstanceTest {
	public static class Calc {
		public int add(int a, int b) { return a + b; }
		public double sum(double[] v) {
			double t = 0;
			for (int i = 0; i < v.length; i++) t += v[i];
			return t;
		}
		public String join(String[] s, char sep) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < s.length; i++) sb.append(i > 0 ? "" + sep : "").append(s[i]);
			return sb.toString();
		}
		public int size(byte[] b) { return b.length; }
		public int[] twice(int[] v) {
			for (int i = 0; i < v.length; i++) v[i] *= 2;
			return v;
		}
		public int fail(int a) { throw new IllegalStateException("no"); }
	}

	@BeforeClass
	public static void publish() {
		// Initialization comes before register, so the registered object can be looked up through
		// the Broker.
		ObjectResolver.initialize();
		ObjectResolver.register("/inst/calc", new Calc());
	}

	@AfterClass
	public static void unpublish() {
		ObjectResolver.unregister("/inst/calc");
	}

	private static Object call(String method, Object[] params) throws RequestException {
		// getResolver normalizes the id itself, but getInstance is given the normalized form, as
		// Broker passes it.
		Instance instance = Broker.getInstance().getResolver("inst/calc").getInstance("/inst/calc");
		instance.setMethodName(method);
		for (int i = 0; i < params.length; i++)
			instance.setParameter(i, params[i]);
		Object result = instance.invoke();
		// The instance is closed after invoke, the same order Broker uses.
		instance.close();
		return result;
	}

	@Test
	public void callsPublishedMethod() throws Exception {
		// The Long 2 and the string "3" are each converted to int, and the int result comes back
		// boxed as Integer 5.
		assertEquals(Integer.valueOf(5), call("add", new Object[] { Long.valueOf(2), "3" }));
	}

	@Test
	public void convertsArrayParameters() throws Exception {
		// Each list element is converted to double on its own: 1 + 2.5 + 3 gives 6.5.
		List mixed = Arrays.asList(new Object[] { Integer.valueOf(1), "2.5", Double.valueOf(3) });
		assertEquals(Double.valueOf(6.5), call("sum", new Object[] { mixed }));
		// A single value becomes a one-element array, so 4 sums to 4.0.
		assertEquals(Double.valueOf(4), call("sum", new Object[] { Integer.valueOf(4) }));
		assertEquals(Double.valueOf(2.5), call("sum", new Object[] { Double.valueOf(2.5) }));
		// An existing Java array is split into its elements: {1, 2} gives 3.0.
		assertEquals(Double.valueOf(3), call("sum", new Object[] { new int[] { 1, 2 } }));
		// The Integer 1 becomes the string "1" and "-" becomes the char separator, which gives
		// "a-1".
		assertEquals("a-1", call("join", new Object[] { Arrays.asList(new Object[] { "a", Integer.valueOf(1) }), "-" }));
		assertEquals(Integer.valueOf(3), call("size", new Object[] { new byte[] { 1, 2, 3 } }));
		// The strings "1" and "2" become int[] {1, 2}. The method doubles them, and its int[]
		// comes back as the result unchanged.
		assertArrayEquals(new int[] { 2, 4 }, (int[]) call("twice", new Object[] { Arrays.asList(new Object[] { "1", "2" }) }));
	}

	@Test
	public void reportsUnknownAndFailingMethods() throws Exception {
		try {
			call("nope", new Object[0]);
			fail("no such method");
		} catch (RequestException e) {
			assertEquals("Method 'nope' Not Found", e.getMessage());
		}
		try {
			// An exception thrown inside the method comes back as a RequestException with a fixed
			// message that leaves out the cause.
			call("fail", new Object[] { Integer.valueOf(1) });
			fail("the method throws");
		} catch (RequestException e) {
			assertEquals("Error Invoking Method 'fail'", e.getMessage());
		}
		try {
			// The instance is built directly, with no resolver. The duplicate must show up as a
			// RequestException with the same message ObjectDiscovery gives, at some point in these
			// three calls.
			Instance instance = new ObjectInstance(new ObjectDiscoveryTest.Duplicates());
			instance.setMethodName("go");
			instance.invoke();
			fail("two exposed go methods");
		} catch (RequestException e) {
			assertEquals("Duplicate Exposed Method 'go'", e.getMessage());
		}
	}
}
