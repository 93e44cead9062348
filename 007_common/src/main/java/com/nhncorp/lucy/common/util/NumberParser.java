/*
 * Static helpers built in layers: each defaulting getter checks isMissing and otherwise delegates
 * to the strict getter, which wraps the JDK parse method, and each list getter calls the strict
 * getter once per element.
 */
package com.nhncorp.lucy.common.util;

import java.util.List;

/**
 * Parses the String values of a domain map. A getter without a default throws
 * NumberFormatException for a missing or malformed value. A getter with a default returns it only
 * for a missing (null or empty) value; a malformed value still throws. Booleans accept "true" or
 * "false" in any case and give false, or the default, for anything else.
 */
public class NumberParser {

	/**
	 * Same as getBoolean(value, false), so both null and "yes" give false.
	 */
	public static boolean getBoolean(String value) {
		return getBoolean(value, false);
	}

	public static boolean getBoolean(String value, boolean defaultValue) {
		// Calling equalsIgnoreCase on the literal tolerates a null value, which then falls through
		// to the default.
		if ("true".equalsIgnoreCase(value)) {
			return true;
		} else if ("false".equalsIgnoreCase(value)) {
			return false;
		}
		return defaultValue;
	}

	public static byte getByte(String value) {
		// Byte.parseByte rejects out-of-range text: "200" throws NumberFormatException rather than
		// wrapping to -56.
		return Byte.parseByte(value);
	}

	public static byte getByte(String value, byte defaultValue) {
		// Only null and "" count as missing; " " is passed on to the parser and throws.
		return isMissing(value) ? defaultValue : getByte(value);
	}

	public static short getShort(String value) {
		return Short.parseShort(value);
	}

	public static short getShort(String value, short defaultValue) {
		return isMissing(value) ? defaultValue : getShort(value);
	}

	public static int getInt(String value) {
		return Integer.parseInt(value);
	}

	public static int getInt(String value, int defaultValue) {
		return isMissing(value) ? defaultValue : getInt(value);
	}

	public static long getLong(String value) {
		return Long.parseLong(value);
	}

	public static long getLong(String value, long defaultValue) {
		return isMissing(value) ? defaultValue : getLong(value);
	}

	public static float getFloat(String value) {
		// Float.parseFloat throws NullPointerException for null, so this check keeps the
		// NumberFormatException the class promises; Integer.parseInt and its siblings already
		// throw NumberFormatException for null.
		if (value == null) {
			throw new NumberFormatException("null");
		}
		return Float.parseFloat(value);
	}

	public static float getFloat(String value, float defaultValue) {
		return isMissing(value) ? defaultValue : getFloat(value);
	}

	public static double getDouble(String value) {
		if (value == null) {
			throw new NumberFormatException("null");
		}
		return Double.parseDouble(value);
	}

	public static double getDouble(String value, double defaultValue) {
		return isMissing(value) ? defaultValue : getDouble(value);
	}

	/**
	 * The list getters take no default: a single null, empty or malformed element throws and no
	 * partial array comes back. An empty list gives an empty array, and a null list throws
	 * NullPointerException at values.size().
	 */
	public static byte[] getBytes(List<String> values) {
		byte[] result = new byte[values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = getByte(values.get(i));
		}
		return result;
	}

	public static short[] getShorts(List<String> values) {
		short[] result = new short[values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = getShort(values.get(i));
		}
		return result;
	}

	public static int[] getInts(List<String> values) {
		int[] result = new int[values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = getInt(values.get(i));
		}
		return result;
	}

	public static long[] getLongs(List<String> values) {
		long[] result = new long[values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = getLong(values.get(i));
		}
		return result;
	}

	public static float[] getFloats(List<String> values) {
		float[] result = new float[values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = getFloat(values.get(i));
		}
		return result;
	}

	public static double[] getDoubles(List<String> values) {
		double[] result = new double[values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = getDouble(values.get(i));
		}
		return result;
	}

	private static boolean isMissing(String value) {
		return value == null || value.length() == 0;
	}
}
