/*
 * Node contract for parsed XML: name, text value, attributes and named children.
 */
package com.nhncorp.lucy.common.util;

public interface XMLElement<T extends XMLElement> {

	String name();

	String value();

	void value(String value);

	void attribute(String name, String value);

	void append(String name, T element);
}
