/*
 * JUnit assertions plus prefix and suffix checks whose failure message shows the compared part of
 * the actual string and, beneath it, a line with '^' under each position that does not match.
 */
package com.nhncorp.lucy.common.util;

public class Assert extends org.junit.Assert {

	public static void assertStartsWith(String expected, String actual) {
		// Both null passes, and a null expected also passes; a null actual with a non-null
		// expected throws NullPointerException.
		if (expected == null && actual == null)
			return;
		if (expected != null && !actual.startsWith(expected)) {
			// Example: expected "abc" and actual "abxyz" give the line "abx---" and the markers "
			// ^", because only 'x' differs from 'c'.
			boolean enough = actual.length() > expected.length();
			StringBuilder builder = new StringBuilder().append("expected starts with '").append(expected).append("' but failed \n");
			builder.append(enough ? actual.substring(0, expected.length()) + "---" : actual).append('\n');
			for (int i = 0; i < expected.length(); i++) {
				if (actual.length() <= i)
					builder.append('^');
				else
					builder.append(actual.charAt(i) == expected.charAt(i) ? ' ' : '^');
			}
			fail(builder.toString());
		}
	}

	public static void assertEndsWith(String expected, String actual) {
		if (expected == null && actual == null)
			return;
		if (expected != null && !actual.endsWith(expected)) {
			boolean enough = actual.length() > expected.length();
			// prefix is the length difference. A longer actual has its head dashed out so its tail
			// lines up with expected. A shorter actual is indented so its end aligns with
			// expected's end, and the uncovered leading positions are marked: expected "xbc" and
			// actual "bd" give " bd" and "^ ^".
			int prefix = enough ? actual.length() - expected.length() : expected.length() - actual.length();
			StringBuilder builder = new StringBuilder().append("expected ends with '").append(expected).append("' but failed \n");
			if (enough) {
				for (int i = 0; i < prefix; i++)
					builder.append('-');
				builder.append(actual.substring(actual.length() - expected.length()));
			} else {
				for (int i = 0; i < prefix; i++)
					builder.append(' ');
				builder.append(actual);
			}

			builder.append('\n');
			for (int i = 0; enough && i < prefix; i++)
				builder.append(' ');
			for (int i = 0; i < expected.length(); i++) {
				if (enough)
					builder.append(actual.charAt(i + prefix) == expected.charAt(i) ? ' ' : '^');
				else {
					if (i < prefix)
						builder.append('^');
					else
						builder.append(actual.charAt(i - prefix) == expected.charAt(i) ? ' ' : '^');
				}
			}
			fail(builder.toString());
		}
	}
}
