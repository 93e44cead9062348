package com.nhncorp.lucy.bloc.core.schema;

import com.nhncorp.lucy.bloc.Validator;
import com.nhncorp.lucy.bloc.core.validation.Converter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** {@link Field}기타 {@link CollectionSchema}가 사용하는 엘리먼트 */
public class Element {

	private Schema schema;
	private final boolean required;
	private final List<Validator> validations;

	private final Map<Class<?>, Converter<?, ?>> converterMap;

	Element(Schema schema, boolean required, List<Validator> validations,
			Map<Class<?>, Converter<?, ?>> converters) {
		this.schema = schema;
		this.required = required;
		// These are unmodifiable views over the builder's own list and map, not copies, so the
		// builder must not be changed after done().
		this.validations = Collections.unmodifiableList(validations);
		this.converterMap = Collections.unmodifiableMap(converters);
	}

	/**
	 * @param schema
	 *            the schema to set
	 */
	public void setSchema(Schema schema) {
		this.schema = schema;
	}

	/**
	 * @return the schema
	 */
	public Schema getSchema() {
		return schema;
	}

	/**
	 * @return the required
	 */
	public boolean isRequired() {
		return required;
	}

	/**
	 * @return the validations
	 */
	public List<Validator> getValidations() {
		return validations;
	}

	/**
	 * @return 이 필드에 대한 convert맵
	 */
	public Map<Class<?>, Converter<?, ?>> getConverterMap() {
		return converterMap;
	}

	@SuppressWarnings("unchecked")
	public <T> Converter<T, ?> getConverter(Class<T> type) {
		// The lookup uses the exact class: a converter registered for Number is not found for
		// Integer. Returns null when nothing is registered for the type.
		return (Converter<T, ?>) converterMap.get(type);
	}

	/**
	 * @return 구현된 필드 밸리데이터가 하나도 없다면 false
	 */
	public boolean hasValidator() {
		return !validations.isEmpty();
	}

	/**
	 * Validator가 설정되어있거나, 하위 필드 스키마가 밸리데이션을 필요로 하다면 true
	 */
	public boolean needValidation() {
		// Throws NullPointerException if no schema was set.
		return hasValidator() || schema.needChildValidation();
	}
}
