/*
 * Writes a DOM document as XML to a byte or character stream through the Xerces serializer. The
 * create factories bind the output and apply formatting through configure when given a property
 * map. Without a map the Xerces default format stays in place. serialize writes only the document
 * element and, if that fails, writes an error message to the same output instead of throwing.
 */
package com.nhncorp.lucy.common.util;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.xml.serialize.OutputFormat;
import org.w3c.dom.Document;

public class XMLSerializer {

	/**
	 * Kept so serialize can write its failure message to the same stream the serializer was
	 * writing to.
	 */
	private Object output;
	private org.apache.xml.serialize.XMLSerializer serializer;

	public static XMLSerializer create() {
		return new XMLSerializer();
	}

	/**
	 * Passes no properties, so configure is skipped and the serializer keeps its own default
	 * format.
	 */
	public static XMLSerializer create(Object out) {
		return create(out, null);
	}

	public static XMLSerializer create(Object out,
			Map<String, Object> properties) {
		XMLSerializer instance = new XMLSerializer();
		instance.setOutputStream(out);
		if (properties != null) {
			instance.configure(properties);
		}
		return instance;
	}

	private XMLSerializer() {
		this.serializer = new org.apache.xml.serialize.XMLSerializer();
	}

	/**
	 * Only OutputStream and Writer are accepted; anything else, including null, raises
	 * IllegalArgumentException and leaves the previous output in place.
	 */
	public void setOutputStream(Object out) {
		if (out instanceof OutputStream) {
			serializer.setOutputByteStream((OutputStream) out);
		} else if (out instanceof Writer) {
			serializer.setOutputCharStream((Writer) out);
		} else {
			throw new IllegalArgumentException("not supported output " + out);
		}

		this.output = out;
	}
	

	/**
	 * Builds a fresh format on each call, so any key missing from properties reverts to the
	 * default shown here, such as indent 4 (while indenting) and line width 72.
	 */
	public void configure(Map<String, Object> properties) {
		OutputFormat format = new OutputFormat();
		format.setEncoding(MapUtils.getString(properties, "encoding", "UTF-8"));
		format.setIndenting(MapUtils.getBoolean(properties, "indenting", true));
		// An indent above 0 turns indenting back on, so it is set only while indenting.
		if (format.getIndenting()) {
			format.setIndent(MapUtils.getInteger(properties, "indent", 4));
		}
		format.setPreserveSpace(MapUtils.getBoolean(properties, "preserve-space", false));
		format.setPreserveEmptyAttributes(MapUtils.getBoolean(properties,
				"preserve-empty-attr", false));
		format.setLineWidth(MapUtils.getInteger(properties, "line-width", 72));
		format.setLineSeparator(MapUtils.getString(properties, "line-separator", null));
		format.setOmitComments(MapUtils.getBoolean(properties, "omit-comments", false));
		format.setOmitDocumentType(MapUtils.getBoolean(properties,
				"omit-document-type", false));
		serializer.setOutputFormat(format);
	}

	public void serialize(Document elem) {
		try {
			serializer.serialize(elem.getDocumentElement());
		} catch (Exception e) {
			// Failure is reported in the output rather than thrown. Any error while writing this
			// message is swallowed, and on the byte path getBytes encodes it with the platform
			// default charset.
			String message = "failed to serialize " + elem.toString() + " by " + e.toString();
			
			try {
				if (output instanceof OutputStream) {
					((OutputStream)output).write(message.getBytes());
				} else if(output instanceof Writer) {
					((Writer)output).write(message);
				}
			} catch(Exception ignore) {}
		}
	}

}
