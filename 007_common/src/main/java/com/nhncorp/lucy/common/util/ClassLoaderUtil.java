/*
 * Renders a class loader chain as indented text, outermost ancestor first. For URL class loaders
 * it also lists their search paths by reading JDK-internal fields through reflection. The static
 * block looks those fields up once; if any lookup fails, INIT stays false and only each loader's
 * class and identity hash are printed.
 */
package com.nhncorp.lucy.common.util;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ClassLoaderUtil {
	private static boolean INIT;
	private static Field UCP_FIELD;
	private static Field PATH_FIELD;

	static {
		try {
			UCP_FIELD = URLClassLoader.class.getDeclaredField("ucp");
			PATH_FIELD = UCP_FIELD.getType().getDeclaredField("path");
			PATH_FIELD.setAccessible(true);
			UCP_FIELD.setAccessible(true);
			INIT = true;
		} catch (Throwable e) {
			INIT = false;
		}
	}

	public static String dump(ClassLoader loader) {
		return dump(loader, null);
	}

	public static String dump(ClassLoader loader, ClassLoader ceil) {
		StringBuilder builder = new StringBuilder();
		traverse(new AtomicInteger(), loader, ceil, builder);
		return builder.toString();
	}

	private static ClassLoader traverse(AtomicInteger generation, ClassLoader loader, ClassLoader ceil, StringBuilder builder) {
		ClassLoader parent = loader.getParent();
		// Recursion reaches the topmost parent or ceil before printing, so ancestors get lower
		// generation numbers and less indentation; ceil itself and everything above it are left
		// out.
		if (parent != null && loader != ceil)
			traverse(generation, parent, ceil, builder);
		if (loader != ceil)
			return print(generation.getAndIncrement(), loader, builder);
		return loader;
	}

	private static ClassLoader print(int generation, ClassLoader loader, StringBuilder builder) {
		// The generation number indexes Tabs.TWO to choose the indentation.
		builder.append(Tabs.TWO[generation]).append(loader.getClass());
		builder.append('@').append(Integer.toHexString(System.identityHashCode(loader))).append('\n');
		if (INIT && loader instanceof URLClassLoader) {
			try {
				List<?> pathes = (List<?>) PATH_FIELD.get(UCP_FIELD.get(loader));
				for (Object path : pathes)
					builder.append(Tabs.TWO[generation]).append("+ ").append(path).append('\n');
			} catch (Exception e) {
			}
		}
		return loader;
	}

	public static URI toURI(URL url) throws URISyntaxException {
		// Spaces are percent-encoded because the URI constructor rejects them.
		return new URI(url.toExternalForm().replace(" ", "%20"));
	}
}
