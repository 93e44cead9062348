/*
 * Caches compiled regular expressions by source string in one shared concurrent map, so repeated
 * lookups of an expression reuse its Pattern.
 */
package com.nhncorp.lucy.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * To support thread-safe and performance of regex pattern.
 * 
 */
public class RegexFactory {

	private static final Map<String, Pattern> CACHE = new ConcurrentHashMap<String, Pattern>();

	public static Pattern getPattern(String expression) throws PatternSyntaxException {
		Pattern pattern = CACHE.get(expression);
		if (pattern == null) {
			// An invalid expression throws here and is never cached.
			pattern = Pattern.compile(expression);
			CACHE.put(expression, pattern);
		}
		return pattern;
	}

}
