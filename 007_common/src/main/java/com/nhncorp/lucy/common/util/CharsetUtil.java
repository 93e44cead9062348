/*
 * Checks charset names against those the running JVM supports.
 */
package com.nhncorp.lucy.common.util;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

public class CharsetUtil {

	/**
	 * check valid charset with null check
	 */
	public static boolean validate(String charset) {
		// Illegal names make Charset.isSupported throw, and that is reported as false.
		try {
			return charset != null && Charset.isSupported(charset);
		} catch (Exception e) {
			return false;
		}
	}

	public static String validateCharset(String charset) {
		if (Charset.isSupported(charset))
			return charset;
		throw new IllegalCharsetNameException("invalid charset " + charset);
	}
}
