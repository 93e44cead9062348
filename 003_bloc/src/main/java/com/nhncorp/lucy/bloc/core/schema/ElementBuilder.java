package com.nhncorp.lucy.bloc.core.schema;

import com.nhncorp.lucy.bloc.Validator;
import com.nhncorp.lucy.bloc.core.validation.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the parts of an Element. done() in each subclass hands these same list and map
 * instances to the Element.
 */
public abstract class ElementBuilder<T> {

	protected Schema schema = null;
	protected boolean required = false;

	protected List<Validator> validations = new ArrayList<Validator>();

	protected Map<Class<?>, Converter<?, ?>> converterMap = new HashMap<Class<?>, Converter<?, ?>>();

	/**
	 * @param schema
	 * @return this
	 */
	public ElementBuilder<T> schema(Schema schema) {
		this.schema = schema;
		return this;
	}

	/**
	 * @param required
	 * @return this
	 */
	public ElementBuilder<T> required(boolean required) {
		this.required = required;
		return this;
	}

	/** 생성기를 종료하고 생성된 엘리먼트를 호출한쪽으로 리턴 */
	public abstract T done();

	/** 하나 이상의 validation을 추가 */
	public ElementBuilder<T> validation(Validator... validators) {
		this.validations.addAll(Arrays.asList(validators));
		return this;
	}

	/** 이미 생성된 validator들이 있다면 일괄로 추가할 수 있다. */
	public ElementBuilder<T> validator(Collection<Validator> validators) {
		this.validations.addAll(validators);
		return this;
	}

	/**
	 * 이 필드에서만 사용할 converter 등록
	 * 
	 * @param type
	 *            컨버전을 적용시킬 입력타입
	 * @param converter
	 * @return this
	 */
	public <U> ElementBuilder<T> converter(Class<U> type,
			Converter<U, ?> converter) {
		// Converters are keyed by input type. Registering the same type again replaces the earlier
		// converter.
		converterMap.put(type, converter);
		return this;
	}

	/** 일괄로 converter를 등록하고 싶다면 여기에 */
	public void converterMap(Map<Class<?>, Converter<?, ?>> converterMap) {
		// Returns void, so it ends a call chain. Entries replace existing ones with the same key.
		this.converterMap.putAll(converterMap);
	}
}
