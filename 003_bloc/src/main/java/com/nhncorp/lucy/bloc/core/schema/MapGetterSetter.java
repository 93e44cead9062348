/*
 * Reads and writes one named entry of a Map, so a record field can be reached by key instead of by
 * a method.
 */
package com.nhncorp.lucy.bloc.core.schema;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Map 구현체들을 위한 getter/setter
 *
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class MapGetterSetter implements Getter, Setter {

	private final String name;

	/**
	 * @param name
	 */
	public MapGetterSetter(String name) {
		this.name = name;
	}

	@Override
	public void set(Object obj, Object value) {
		((Map) obj).put(name, value);
	}

	@Override
	public Object get(Object obj) {
		return ((Map) obj).get(name);
	}

	@Override
	public Method getMethod() {
		// No reflective method backs a map entry, so this returns null.
		return null;
	}
}
