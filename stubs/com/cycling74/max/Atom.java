/*
 * Stand-in for Max's Java API (max.jar), so that the library builds and runs outside Max.
 * Only what this library calls is here.
 */
package com.cycling74.max;

/**
 * One value of a Max message: an int, a float or a string.
 */
public class Atom {

	private final Object value;

	private Atom(Object valueIn) {
		value = valueIn;
	}

	public static Atom newAtom(int value) {
		return new Atom(Integer.valueOf(value));
	}

	/** Max's ints hold 32 bits, so a long is cut to an int. */
	public static Atom newAtom(long value) {
		return newAtom((int) value);
	}

	/** Max's floats hold 32 bits, so a double is cut to a float. */
	public static Atom newAtom(double value) {
		return new Atom(Float.valueOf((float) value));
	}

	public static Atom newAtom(String value) {
		return new Atom(value);
	}

	public boolean isInt() {
		return value instanceof Integer;
	}

	public boolean isFloat() {
		return value instanceof Float;
	}

	public boolean isString() {
		return value instanceof String;
	}

	public int getInt() {
		return ((Number) value).intValue();
	}

	public float getFloat() {
		return ((Number) value).floatValue();
	}

	public String getString() {
		return value.toString();
	}
}
