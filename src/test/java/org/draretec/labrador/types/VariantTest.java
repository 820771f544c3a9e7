/*
 * Exercises Variant's getters, which read one stored value as many Java types. The types include
 * numbers, booleans, chars, strings, dates and DOM nodes. Each test wraps a value and checks what
 * a getter returns, including the cases that give null or throw. One test also runs the date text
 * round trip on several threads at once.
 */
package org.draretec.labrador.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VariantTest {
	@Test
	public void readsNumbersAsOtherTypes() {
		assertEquals(42, new Variant("42").getInt());
		// 300 as a byte keeps its low 8 bits: 300 - 256 = 44.
		assertEquals(44, new Variant(300).getByte());
		// The fraction is dropped toward zero, so -2.9 gives -2.
		assertEquals(-2L, new Variant(-2.9D).getLong());
		assertEquals(65, new Variant('A').getShort());
		assertEquals(1.5D, new Variant("1.5").getDouble(), 0D);
		assertEquals(1F, new Variant(true).getFloat(), 0F);
		assertEquals("12", new Variant(12L).getString());
		try {
			// Text is range-checked when read as a byte, unlike a number, so "300" throws where
			// the int 300 gave 44.
			new Variant("300").getByte();
			fail("300 is out of a byte's range");
		} catch (NumberFormatException e) {
		}
	}

	@Test
	public void readsBooleans() {
		assertTrue(new Variant(1).getBoolean());
		// Of the numbers, only 1 reads as true, so 2 is false.
		assertFalse(new Variant(2).getBoolean());
		// Text such as "YES" and the char 'y' read as true, the empty string reads as false, and
		// false reads back as the char 'n'.
		assertTrue(new Variant("YES").getBoolean());
		assertTrue(new Variant('y').getBoolean());
		assertFalse(new Variant("").getBoolean());
		assertEquals('n', new Variant(false).getChar());
	}

	@Test
	public void readsTextAndDates() {
		// The milliseconds are cut off because the text form below carries whole seconds only, so
		// the round trip can be exact.
		Date date = new Date(1767323045000L - 1767323045000L % 1000);
		String text = new Variant(date).getString();
		assertTrue(text, text.matches("\\d{8}T\\d\\d:\\d\\d:\\d\\d"));
		assertEquals(date, new Variant(text).getDate());
		// Text that is not in the date format gives null rather than an exception.
		assertNull(new Variant("tomorrow").getDate());
		assertEquals("null", new Variant((Object) null).getString());
		assertNull(new Variant(new ArrayList()).getMap());
	}

	@Test
	public void readsDatesOnManyThreads() throws Exception {
		// The counter is an array so the anonymous threads can change it through a final
		// reference, and it is updated under its own lock.
		final int[] wrong = { 0 };
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			final long start = 1000000000000L * (t + 1);
			threads[t] = new Thread() {
				public void run() {
					for (int i = 0; i < 2000; i++) {
						Date date = new Date(start + i * 1000L);
						try {
							// A date that does not come back equal, or a runtime exception, counts
							// as a wrong result.
							if (date.equals(new Variant(new Variant(date).getString()).getDate())) continue;
						} catch (RuntimeException e) {
						}
						synchronized (wrong) { wrong[0]++; }
					}
				}
			};
			threads[t].start();
		}
		// Every thread is joined before the assertion, so all 8000 round trips have finished.
		for (int t = 0; t < threads.length; t++) threads[t].join();
		assertEquals(0, wrong[0]);
	}

	@Test
	public void readsXml() {
		// The same string is parsed on demand as an element, as a document and as a fragment.
		Variant v = new Variant("<a x=\"1\"><b>t</b></a>");
		Element e = v.getElement();
		assertEquals("a", e.getTagName());
		assertEquals("1", e.getAttribute("x"));
		Document d = v.getDocument();
		// The document is written back without any XML declaration, matching the input text
		// exactly.
		assertEquals("<a x=\"1\"><b>t</b></a>", new Variant(d).getString());
		assertEquals("a", v.getDocumentFragment().getFirstChild().getNodeName());
		assertEquals(12, new Variant((Object) e).getType());
	}

	@Test
	public void failedParseGivesNull() {
		// Mismatched tags make all three DOM getters return null instead of throwing.
		Variant v = new Variant("<a><b></a>");
		assertNull(v.getElement());
		assertNull(v.getDocument());
		assertNull(v.getDocumentFragment());
	}
}
