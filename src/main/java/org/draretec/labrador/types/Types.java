package org.draretec.labrador.types;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * Maps Java classes to Variant's type codes: 1 boolean, 2 byte, 3 char, 4 short, 5 int, 6 long,
 * 7 float, 8 double, 11 String, 12 Element, 13 Document, 14 DocumentFragment, 15 Map, 16 List,
 * 17 Date; -1 for any other class.
 */
public final class Types {
	/**
	 * The Java type of each code, indexed by code; ArrayConversions builds arrays of these.
	 */
	static final Class[] JAVA_TYPES = {
		null, boolean.class, byte.class, char.class, short.class, int.class, long.class,
		float.class, double.class, null, null, String.class, Element.class, Document.class,
		DocumentFragment.class, Map.class, List.class, Date.class
	};
	private static final Class[] WRAPPERS = {
		null, Boolean.class, Byte.class, Character.class, Short.class, Integer.class, Long.class,
		Float.class, Double.class
	};

	private Types() {
	}

	/**
	 * Primitives and their wrappers share a code; a class that is a String, Element, Document,
	 * DocumentFragment, Map, List or Date takes the first of those codes it fits. An array gives its component's code only when the component is exactly one of
	 * JAVA_TYPES, the arrays that ArrayConversions.toTypedArray builds.
	 */
	public static int typeOf(Class c) {
		if (c.isArray()) {
			for (int i = 1; i < JAVA_TYPES.length; i++)
				if (JAVA_TYPES[i] == c.getComponentType()) return i;
			return -1;
		}
		for (int i = 1; i < WRAPPERS.length; i++)
			if (JAVA_TYPES[i] == c || WRAPPERS[i] == c) return i;
		for (int i = 11; i < JAVA_TYPES.length; i++)
			if (JAVA_TYPES[i].isAssignableFrom(c)) return i;
		return -1;
	}

	/**
	 * The code of the object's class; null gives -1.
	 */
	public static int typeOf(Object o) {
		return (o == null) ? -1 : typeOf(o.getClass());
	}
}
