package com.nhncorp.lucy.bloc.core.schema;

import com.nhncorp.lucy.bloc.Validator;
import com.nhncorp.lucy.bloc.core.validation.Converter;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Map, Model과 같은 {@link RecordSchema}가 사용하는 필드의 정의 */
public class Field extends Element {

	private final String name;
	private final int order;
	private final Object defaultValue;

	private final List<Annotation> annotations;

	private final Getter getter;
	private final Setter setter;

	/**
	 * Order and then name decide the position in RecordSchema.getFields(). Validations and
	 * converters behave as in Element.
	 */
	Field(int order, String name, Schema schema, boolean required,
			Object defaultValue, List<Validator> validations,
			Map<Class<?>, Converter<?, ?>> converters, Getter getter,
			Setter setter, List<Annotation> annotations) {
		super(schema, required, validations, converters);
		this.name = name;
		this.order = order;
		this.defaultValue = defaultValue;

		this.annotations = Collections.unmodifiableList(annotations);

		this.getter = getter;
		this.setter = setter;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the order
	 */
	public int getOrder() {
		return order;
	}

	/**
	 * @return the defaultValue
	 */
	public Object getDefaultValue() {
		return defaultValue;
	}

	/**
	 * 이 필드에 붙은 어노테이션을 리턴
	 */
	public List<Annotation> getAnnotations() {
		return annotations;
	}

	/**
	 * 이 필드에 붙은 어노테이션 중 주어진 타입의 어노테이션 목록을 리턴
	 *
	 * @param annotationClass
	 */
	@SuppressWarnings("unchecked")
	public <A extends Annotation> List<A> getAnnotation(Class<A> annotationClass) {
		// Builds a new list on every call, empty when nothing matches. Subtypes of annotationClass
		// match as well.
		List<A> result = new ArrayList<A>();

		for (Annotation anno : annotations) {
			if (annotationClass.isInstance(anno))
				result.add((A) anno);
		}
		return result;
	}

	/**
	 * getter를 이용해 값을 가져옴
	 *
	 * @param record
	 */
	public Object getValue(Object record) {
		// Throws NullPointerException when no getter is set, so check hasGetter() first.
		return getter.get(record);
	}

	/**
	 * setter를 이용해 값을 설정함
	 *
	 * @param value
	 *            the value to set
	 */
	public void setValue(Object record, Object value) {
		// Throws NullPointerException when no setter is set, so check hasSetter() first.
		setter.set(record, value);
	}

	/** getter가 설정되어 있다면 true */
	public boolean hasGetter() {
		return getter != null;
	}

	/** setter가 설정되어 있다면 true */
	public boolean hasSetter() {
		return setter != null;
	}

	/**
	 * @return getter
	 */
	public Getter getGetter() {
		return getter;
	}

	/**
	 * @return setter
	 */
	public Setter getSetter() {
		return setter;
	}
}
