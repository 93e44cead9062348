/*
 * Describes a Map by one Element for keys and one for values; the validation, record and user-type
 * checks are true when either side reports them.
 */
package com.nhncorp.lucy.bloc.core.schema;

import java.util.Map;

/**
 * Map타입에 대한 스키마 정보
 *
 */
public class MapSchema extends Schema {

	private final Element key;
	private final Element value;

	/**
	 * @param key
	 * @param value
	 */
	public MapSchema(Element key, Element value) {
		super(Map.class, key.needValidation() || value.needValidation());
		this.key = key;
		this.value = value;
	}

	/**
	 * @return the key
	 */
	public Element getKey() {
		return key;
	}

	/**
	 * @return the value
	 */
	public Element getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "MapSchema<" + key.getSchema() + ", " + value.getSchema() + ">";
	}

	@Override
	public boolean hasRecord() {
		return key.getSchema().hasRecord() || value.getSchema().hasRecord();
	}

	@Override
	public boolean hasUserType() {
		return key.getSchema().hasUserType() || value.getSchema().hasUserType();
	}

	@Override
	void replace(Schema from, Schema to) {
		// Key and value are handled separately, so a from schema used on both sides is replaced on
		// both; an identity match swaps the element's schema, otherwise the search recurses.
		if (key.getSchema() == from)
			key.setSchema(to);
		else
			key.getSchema().replace(from, to);

		if (value.getSchema() == from)
			value.setSchema(to);
		else
			value.getSchema().replace(from, to);
	}
}
