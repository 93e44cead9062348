/*
 * Contract for a String-keyed map that holds domain fields, a command, a charset and a pluggable
 * serializer. Fields are addressed by DomainModel.FIELD and can hold a single value of type T or a
 * list. The checks, key and entry iteration, and serialization each take a DomainModel.
 */
package com.nhncorp.lucy.common.util;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface DomainMap<T> extends Map<String, Object> {
	/**
	 * Encoding of the map to and from a ByteBuffer, given the model; setSerializer installs one.
	 */
	interface Serializer {
		ByteBuffer serialize(DomainModel model);

		void deserialize(DomainModel model, ByteBuffer buffer);
	}

	boolean setCharset(String charset);

	String getCharset();

	DomainMap<T> setCommand(DomainModel.COMMAND command);

	DomainModel.COMMAND getCommand();

	<C extends Enum<?> & DomainModel.COMMAND> C resolveCommand(DomainModel<?, C> model);

	void checkFields(DomainModel model);

	void checkRequired(DomainModel model);

	void checkExclusive(DomainModel model);

	void setTypeCheck(Class<T> type);

	boolean containsField(DomainModel.FIELD field);

	/**
	 * The setField and addField overloads return DomainMap<T>, so calls can be chained.
	 */
	DomainMap<T> setField(DomainModel.FIELD field, T value);

	DomainMap<T> setField(DomainModel.FIELD field, T... values);

	DomainMap<T> setField(DomainModel.FIELD field, List<T> values);

	DomainMap<T> addField(DomainModel.FIELD field, T value);

	DomainMap<T> addField(DomainModel.FIELD field, T... values);

	DomainMap<T> addField(DomainModel.FIELD field, List<T> values);

	DomainMap<T> clearFields(DomainModel model);

	DomainMap<T> clearAll();

	T getField(DomainModel.FIELD field);

	T getField(DomainModel.FIELD field, T defaultValue);

	/**
	 * The index overloads address one element of a field's list, and the defaultValue overloads
	 * take a fallback value.
	 */
	T getField(DomainModel.FIELD field, int index);

	T getField(DomainModel.FIELD field, int index, T defaultValue);

	List<T> getFieldList(DomainModel.FIELD field);

	T removeField(DomainModel.FIELD field);

	T removeField(DomainModel.FIELD field, T defaultValue);

	T removeField(DomainModel.FIELD field, int index);

	T removeField(DomainModel.FIELD field, int index, T defaultValue);

	List<T> removeFieldList(DomainModel.FIELD field);

	int getFieldCount(DomainModel.FIELD field);

	int indexOf(DomainModel.FIELD field, Object value);

	DomainMap<T> duplicate();

	Map<String, T> convert();

	/**
	 * The convert overloads produce a plain Map<String, T>; their parameters let the caller supply
	 * the target map and an ObjectAppender.
	 */
	Map<String, T> convert(ObjectAppender<T> appender);

	Map<String, T> convert(Map<String, T> map);

	Map<String, T> convert(Map<String, T> map, ObjectAppender<T> appender);

	Iterator<DomainModel.FIELD> keyIterator(DomainModel model);

	Iterator<Map.Entry<DomainModel.FIELD, T>> entryIterator(DomainModel model);

	ByteBuffer serialize(DomainModel model);

	void deserialize(DomainModel model, ByteBuffer buffer);

	void setSerializer(Serializer serializer);
}
