/*
 * Collection schema for array types that keeps the given array class as its type.
 */
package com.nhncorp.lucy.bloc.core.schema;

/**
 * array 타입에 대한 메타 정보
 *
 */
public class ArraySchema extends CollectionSchema {

	public ArraySchema(Class<?> type, Element element) {
		super(type, element);
	}

	@Override
	public String toString() {
		return "ArraySchema<" + getElement().getSchema() + ">";
	}
}
