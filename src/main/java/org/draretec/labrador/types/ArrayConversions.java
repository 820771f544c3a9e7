package org.draretec.labrador.types;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns lists into typed Java arrays and arrays back into lists.
 */
public final class ArrayConversions {
	private ArrayConversions() {
	}

	/**
	 * An array of the code's Java type, a primitive array for 1 to 8, each element converted as
	 * TypeConversions.toTypedValue does.
	 */
	public static Object toTypedArray(int type, List list) {
		Object array = Array.newInstance(Types.JAVA_TYPES[type], list.size());
		for (int i = 0; i < list.size(); i++)
			Array.set(array, i, TypeConversions.toTypedValue(type, new Variant(list.get(i))));
		return array;
	}

	/**
	 * The elements of any Java array, in order, primitives boxed.
	 */
	public static List toList(Object array) {
		int len = Array.getLength(array);
		List list = new ArrayList(len);
		for (int i = 0; i < len; i++)
			list.add(Array.get(array, i));
		return list;
	}

	/**
	 * A list as it is, an array's elements, or any other value as a one-element list.
	 */
	public static List toList(Variant v) {
		if (v.getType() == 16) return v.getList();
		Object o = v.getObject();
		if (o != null && o.getClass().isArray()) return toList(o);
		List list = new ArrayList(1);
		list.add(o);
		return list;
	}
}
