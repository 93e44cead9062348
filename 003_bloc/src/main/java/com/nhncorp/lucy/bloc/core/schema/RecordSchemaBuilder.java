/*
 * Builds a RecordSchema from named fields. newField returns a FieldBuilder whose setters configure
 * one Field, and done() adds it to the shared fieldMap before returning the outer builder. build()
 * then picks a Map or model record schema by type. A field is recorded only when done() is called.
 */
package com.nhncorp.lucy.bloc.core.schema;

import com.nhncorp.lucy.bloc.core.clazz.TypeUtils;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RecordSchema를 쉽게 생성하기 위한 생성기
 *
 */
public class RecordSchemaBuilder {

	private final Class<?> type;
	private final Map<String, Field> fieldMap = new HashMap<String, Field>();

	public class FieldBuilder extends ElementBuilder<RecordSchemaBuilder> {

		private final String name;
		/**
		 * -1 is kept when order() is never called, so such fields sort before fields with a
		 * non-negative order and by name among themselves.
		 */
		private int order = -1;
		private Object defaultValue = null;
		private Getter getter;
		private Setter setter;
		private List<Annotation> annotations = new ArrayList<Annotation>();

		/**
		 * @param name
		 */
		public FieldBuilder(String name) {
			this.name = name;
		}

		@Override
		public FieldBuilder schema(Schema schema) {
			// Together with the check in defaultValue(), this compares the schema type and the
			// default value whichever of the two is set first.
			if (defaultValue != null
					&& !TypeUtils.isInstanceIgnoringPrimitive(schema.getType(),
							defaultValue))
				throw new IllegalArgumentException(
						"given schema is not compatible with defaultValue. defaultValue: "
								+ defaultValue + ", type: "
								+ defaultValue.getClass() + ", schema: "
								+ schema);

			super.schema(schema);
			return this;
		}

		/**
		 * @param order
		 * @return this
		 */
		public FieldBuilder order(int order) {
			this.order = order;
			return this;
		}

		/**
		 * @param value
		 * @return this
		 */
		public FieldBuilder defaultValue(Object value) {
			if (schema != null && !TypeUtils.isInstanceIgnoringPrimitive(schema.getType(), value))
				throw new IllegalArgumentException(
						"given value type is not compatible with schema. value: "
								+ value + ", type: " + value.getClass()
								+ ", schema: " + schema);

			this.defaultValue = value;
			return this;
		}

		/** 필드에 어노테이션을 붙인다 */
		public FieldBuilder annotation(Annotation... annotations) {
			this.annotations.addAll(Arrays.asList(annotations));
			return this;
		}

		/** @return this */
		public FieldBuilder getter(Getter getter) {
			this.getter = getter;
			return this;
		}

		/** @return this */
		public FieldBuilder setter(Setter setter) {
			this.setter = setter;
			return this;
		}

		@Override
		public RecordSchemaBuilder done() {
			if (name == null)
				throw new IllegalStateException("name is not provided");
			// A schema is required because RecordSchema's constructor calls needValidation on
			// every field, which dereferences the field's schema.
			if (schema == null)
				throw new IllegalStateException("schema is not provided");

			Field field = new Field(order, name, schema, required,
					defaultValue, validations, converterMap, getter, setter,
					annotations);
			// put replaces any field already stored under the same name; only newField(String)
			// rejects an existing name, and only at the moment it is called.
			fieldMap.put(name, field);

			return RecordSchemaBuilder.this;
		}
	}

	/** 최초에 생성될때는 Map.class를 대상으로 한 빈 생성기 상태로 출발한다. */
	public RecordSchemaBuilder() {
		this(Map.class);
	}

	/** {@link Map} 이외의 다른 타입을 대상으로 RecordSchemaBuilder 생성 */
	public RecordSchemaBuilder(Class<?> type) {
		this.type = type;
	}

	/**
	 * 새로운 필드를 추가한다.
	 *
	 * @param name
	 */
	public FieldBuilder newField(String name) {
		if (fieldMap.containsKey(name))
			throw new IllegalArgumentException("Field name already exists: "
					+ name);
		return new FieldBuilder(name);
	}

	/**
	 * 이전 필드의 정보를 복사해서 새로운 필드를 추가한다.
	 *
	 * @param srcField
	 */
	public FieldBuilder newField(Field srcField) {
		FieldBuilder builder = new FieldBuilder(srcField.getName());
		builder.schema(srcField.getSchema());
		builder.required(srcField.isRequired());
		builder.converterMap(srcField.getConverterMap());
		builder.validator(srcField.getValidations());

		builder.setter(srcField.getSetter());
		builder.getter(srcField.getGetter());

		// Assigned directly rather than through order() and defaultValue(), so no schema
		// compatibility check runs for the copied default.
		builder.order = srcField.getOrder();
		builder.defaultValue = srcField.getDefaultValue();

		// A fresh ArrayList is needed because the source Field holds an unmodifiable list, and
		// annotation() would otherwise fail when adding to it.
		builder.annotations = new ArrayList<Annotation>(
				srcField.getAnnotations());

		return builder;
	}

	public RecordSchema build() {
		// Any Map implementation, for example HashMap.class, yields a MapRecordSchema typed
		// Map.class; every other class yields a ModelRecordSchema of that class.
		if (Map.class.isAssignableFrom(type))
			return new MapRecordSchema(fieldMap);
		return new ModelRecordSchema(type, fieldMap);
	}
}
