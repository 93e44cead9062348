/*
 * Base for schemas whose values repeat one element schema; record checks, user-type checks and
 * schema replacement all delegate to the single Element.
 */
package com.nhncorp.lucy.bloc.core.schema;

/**
 * List나 Array를 포함하는 컬렉션 형태의 스키마.
 *
 */
public abstract class CollectionSchema extends Schema {

	private final Element element;

	protected CollectionSchema(Class<?> type, Element element) {
		// The element must be non-null, since its needValidation() decides the validation flag
		// passed to Schema.
		super(type, element.needValidation());
		this.element = element;
	}

	public Element getElement() {
		return element;
	}

	@Override
	public boolean hasRecord() {
		return element.getSchema().hasRecord();
	}

	@Override
	public boolean hasUserType() {
		return element.getSchema().hasUserType();
	}

	@Override
	void replace(Schema from, Schema to) {
		// Matches by identity, so only the exact instance given as from is swapped; otherwise the
		// search descends into the element's schema.
		if (element.getSchema() == from)
			element.setSchema(to);
		else
			element.getSchema().replace(from, to);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CollectionSchema [");
		builder.append(getType());
		builder.append("] of [");
		builder.append(element.getSchema().getType());
		builder.append("]");
		return builder.toString();
	}
}
