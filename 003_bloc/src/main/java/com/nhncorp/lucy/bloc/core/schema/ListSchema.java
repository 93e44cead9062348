/*
 * Collection schema for lists; its type is always List.class, whatever List implementation the
 * values use.
 */
package com.nhncorp.lucy.bloc.core.schema;

import java.util.List;

/**
 * List 타입에 대한 메타 정보
 *
 */
public class ListSchema extends CollectionSchema {

	public ListSchema(Element element) {
		super(List.class, element);
	}

	@Override
	public String toString() {
		return "ListSchema<" + getElement().getSchema() + ">";
	}
}
