package com.nhncorp.lucy.common.util;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourceFinder {

	static Logger logger = Logger.getLogger(ResourceFinder.class.getName());

	/**
	 * True when the pattern is non-null and contains a '*'.
	 */
	public static boolean isPatterned(String pattern) {
		return pattern != null && pattern.indexOf('*') >= 0 && pattern.indexOf('*') >= 0;
	}

	public static Set<File> findResource(ClassLoader loader, String pattern) {
		if (pattern.startsWith("/")) {
			pattern = pattern.substring(1);
		}
		// An empty list from root, or an empty set after any part, ends the search with an empty
		// result.
		List<File> elected = root(loader);
		for (String patternPart : pattern.split("/")) {
			if (patternPart.equals("**")) {
				elected.addAll(recursive(elected));
			}
			elected = elect(elected, patternPart);
			if (elected.isEmpty()) {
				return Collections.emptySet();
			}
		}
		Set<File> result = new LinkedHashSet<File>();
		for (File file : elected) {
			if (file.isFile()) {
				result.add(file);
			}
		}
		return result;
	}

	static List<File> recursive(List<File> parents) {
		List<File> files = new ArrayList<File>();
		for (File file : parents) {
			files.addAll(recursive(file));
		}
		return files;
	}

	static List<File> recursive(File parent) {
		if (parent.isFile()) {
			return Collections.emptyList();
		}
		List<File> files = new ArrayList<File>();
		File[] children = parent.listFiles();
		if (children == null) {
			return files;
		}
		for (File child : children) {
			files.add(child);
			files.addAll(recursive(child));
		}
		return files;
	}

	static List<File> root(ClassLoader loader) {
		try {
			// Only file-scheme URLs among the loader's resources for the empty name become roots,
			// and any exception yields an empty list.
			Enumeration<URL> enums = loader.getResources("");
			List<File> root = new ArrayList<File>();
			while (enums.hasMoreElements()) {
				URI target = ClassLoaderUtil.toURI(enums.nextElement());
				if ("file".equals(target.getScheme())) { // support only file system in now.
					root.add(new File(target.getSchemeSpecificPart()));
				}
			}
			if (logger.isLoggable(Level.FINE)) {
				for (File file : root) {
					logger.fine(" [ResourceFinder/root] " + file);
				}
			}
			return root;
		} catch (Exception e) {}
		return Collections.emptyList();
	}

	static List<File> elect(List<File> candidates, String part) {
		List<File> elected = new ArrayList<File>();
		for (File file : candidates) {
			// Files have no children, and listFiles returns null for unreadable directories; both
			// are skipped rather than failing.
			if (file.isFile()) {
				continue;
			}
			File[] children = file.listFiles();
			if (children == null) {
				continue;
			}
			for (File child : children) {
				if (match(child.getName(), part)) {
					elected.add(child);
				}
			}
		}
		if (logger.isLoggable(Level.FINE)) {
			for (File file : elected) {
				logger.fine(" [ResourceFinder/elect] " + file);
			}
		}
		return elected;
	}

	static boolean match(String candidate, String partName) {
		if (!partName.contains("*") && !partName.contains("?")) {
			return candidate.equals(partName);
		}
		// Limit -1 keeps the empty part after a trailing '*' ("a*" gives ["a", ""]); a part of
		// stars only still gives no parts and matches any name.
		String[] partParts = partName.split("\\*", partName.matches("\\*+") ? 0 : -1);
		// For "*.xml" the parts are ["", ".xml"], so "a.xml" splits into ["", "a.xml"] and
		// matches, while "a.txt" gives null.
		String[] nameParts = split(candidate, partParts);
		return nameParts != null;
	}

	/**
	 * Builds one group per part, each group after the first led by a lazy run of any characters
	 * standing for '*'. Parts ["a","b"] give "(\Qa\E)(.*?\Qb\E)$", so "axyb" yields ["a","xyb"].
	 * Returns null when the whole name does not match.
	 */
	static String[] split(String childName, String... partParts) {
		if (partParts.length == 0) {
			return new String[] {childName};
		}
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < partParts.length; i++) {
			regex.append('(');
			if (i > 0) {
				regex.append(".*?");
			}
			// Each '?' in a part matches exactly one character.
			regex.append(Pattern.quote(partParts[i]).replace("?", "\\E.\\Q")).append(')');
		}
		regex.append("$");
		Pattern pattern = Pattern.compile(regex.toString());
		Matcher matcher = pattern.matcher(childName);
		if (!matcher.matches()) {
			return null;
		}
		int count = matcher.groupCount();
		String[] splitted = new String[count];
		for (int i = 1; i <= count; i++) {
			splitted[i - 1] = matcher.group(i);
		}
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(" [ResourceFinder/split] splitted " + Arrays.asList(splitted));
		}
		return splitted;
	}
}
