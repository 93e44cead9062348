package com.nhncorp.lucy.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves DTDs and schemas to local resources. The properties map a system id, or else a public
 * id, to a class-path resource. An entity that is not mapped, or whose resource is missing, is left
 * to the parser.
 */
public class SchemaEntityResolver implements EntityResolver {

	private final Properties locations;

	private final ResourceLoader resourceLoader = new ResourceLoader();

	public SchemaEntityResolver(Properties locations) {
		this.locations = locations;
	}

	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		String location = systemId == null ? null : locations.getProperty(systemId);
		if (location == null && publicId != null) {
			location = locations.getProperty(publicId);
		}
		if (location == null) {
			return null;
		}
		InputStream stream = resourceLoader.getResourceAsStream(location);
		if (stream == null) {
			return null;
		}
		InputSource source = new InputSource(stream);
		source.setPublicId(publicId);
		source.setSystemId(systemId);
		return source;
	}
}
