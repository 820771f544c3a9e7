package org.draretec.labrador.types;

/**
 * Reads a Variant as the Java type of a type code.
 */
public final class TypeConversions {
	private TypeConversions() {
	}

	/**
	 * The value of the getter for the code, boxed; any other code gives the value as it is.
	 */
	public static Object toTypedValue(int type, Variant v) {
		switch (type) {
			case 1:
				return Boolean.valueOf(v.getBoolean());
			case 2:
				return Byte.valueOf(v.getByte());
			case 3:
				return Character.valueOf(v.getChar());
			case 4:
				return Short.valueOf(v.getShort());
			case 5:
				return Integer.valueOf(v.getInt());
			case 6:
				return Long.valueOf(v.getLong());
			case 7:
				return Float.valueOf(v.getFloat());
			case 8:
				return Double.valueOf(v.getDouble());
			case 11:
				return v.getString();
			case 12:
				return v.getElement();
			case 13:
				return v.getDocument();
			case 14:
				return v.getDocumentFragment();
			case 15:
				return v.getMap();
			case 16:
				return v.getList();
			case 17:
				return v.getDate();
			default:
				return v.getObject();
		}
	}
}
