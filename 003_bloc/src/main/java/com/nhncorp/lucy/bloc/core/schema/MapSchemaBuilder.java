/*
 * Collects a key Element and a value Element through two nested builders, whose done() stores the
 * element in this builder and returns it for chaining.
 */
package com.nhncorp.lucy.bloc.core.schema;

/**
 * MapSchema를 쉽게 생성하기 위한 생성기
 *
 */
public class MapSchemaBuilder {

	private Element key;
	private Element value;

	public MapSchema build() {
		// Both key() and value() must be finished with done() first; otherwise the MapSchema
		// constructor dereferences a null element.
		return new MapSchema(key, value);
	}

	public class EntryKeyBuilder extends ElementBuilder<MapSchemaBuilder> {

		@Override
		public MapSchemaBuilder done() {
			key = new Element(schema, required, validations, converterMap);
			return MapSchemaBuilder.this;
		}
	}

	public class EntryValueBuilder extends ElementBuilder<MapSchemaBuilder> {

		@Override
		public MapSchemaBuilder done() {
			value = new Element(schema, required, validations, converterMap);
			return MapSchemaBuilder.this;
		}
	}

	public EntryKeyBuilder key() {
		return new EntryKeyBuilder();
	}

	public EntryValueBuilder value() {
		return new EntryValueBuilder();
	}
}
