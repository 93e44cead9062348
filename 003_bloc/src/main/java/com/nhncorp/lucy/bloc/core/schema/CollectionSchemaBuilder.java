package com.nhncorp.lucy.bloc.core.schema;

import java.util.List;

/**
 * CollectionSchema를 쉽게 생성하기 위한 생성기
 *
 * 다음 코드처럼 사용할 수 있다.
 *
 * <pre>
 * new CollectionSchemaBuilder(List.class).element()
 * 	.converter(Long.class,
 * 			new LongConverter())
 * 	.validation(new NotNull())
 * 	.schema(new ValueSchema(Integer.class))
 * 	.required(true)
 * 	.done()
 * 	.build();
 * </pre>
 */
public class CollectionSchemaBuilder {

	private final Class<?> type;
	private Element element;

	public class CollectionElementBuilder extends
			ElementBuilder<CollectionSchemaBuilder> {

		@Override
		public CollectionSchemaBuilder done() {
			element = new Element(schema, required, validations, converterMap);
			return CollectionSchemaBuilder.this;
		}
	}

	public CollectionElementBuilder element() {
		return new CollectionElementBuilder();
	}

	public CollectionSchemaBuilder(Class<?> type) {
		this.type = type;
	}

	/**
	 * element().done() must run first. Otherwise element is null and the CollectionSchema
	 * constructor throws NullPointerException.
	 */
	public CollectionSchema build() {
		// Any List subtype becomes a ListSchema typed as List. Every other type, including other
		// collections, becomes an ArraySchema.
		if (List.class.isAssignableFrom(type))
			return new ListSchema(element);
		return new ArraySchema(type, element);
	}
}
