package com.nhncorp.lucy.common.util;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImplementationFinder {

	private static Log log = LogFactory.getLog(ImplementationFinder.class);

	/**
	 * A system property named classId wins. Otherwise the whole content of
	 * META-INF/services/classId is used trimmed, and any failure while reading it falls back to
	 * defaultClassName.
	 */
	public static String find(String classId, String defaultClassName) {
		String className = System.getProperty(classId);
		if (className == null)
			try {
				InputStream in = new ResourceLoader().getResourceAsStream(META_INF_SERVICES + "/" + classId);
				try {
					className = IOUtils.toString(in).trim();
				} finally {
					IOUtils.closeQuietly(in);
				}
				log.debug(className + " will be used for implementation of " + classId + ".");
			} catch (Exception e) {
				className = defaultClassName;
				log.warn("Could not find implementation of " + classId + ". by default, " + defaultClassName + " will be used.");
			}
		return className;
	}

	private static final String META_INF_SERVICES = "META-INF/services";
}
