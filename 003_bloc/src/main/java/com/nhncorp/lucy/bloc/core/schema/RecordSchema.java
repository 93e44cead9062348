/*
 * Holds a record's fields both as a name lookup map and as a list sorted by order, then by name.
 * The validation flag given to Schema is true if any field needs validation. Subclasses decide
 * which fields are settable or gettable, and replace walks every field to swap one schema instance
 * for another.
 */
package com.nhncorp.lucy.bloc.core.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Map 또는 Model 클래스들에 대한 메타 정보
 *
 */
public abstract class RecordSchema extends Schema {

	/**
	 * Shared record with no fields, built as a Map record.
	 */
	public static final RecordSchema EMPTY = new MapRecordSchema(Collections.<String, Field> emptyMap());

	private final List<Field> fields;
	private final Map<String, Field> fieldMap;

	/**
	 * @param type
	 * @param fieldMap
	 */
	public RecordSchema(Class<?> type, Map<String, Field> fieldMap) {
		super(type, needValidation(fieldMap));
		this.fieldMap = Collections.unmodifiableMap(fieldMap);

		List<Field> fields = new ArrayList<Field>(fieldMap.values());
		// Sorting here gives getFields() and getField(int) a stable order; for example, fields a
		// (order 2), c (-1) and b (-1) come out as b, c, a.
		Collections.sort(fields, BY_ORDER);
		this.fields = fields;
	}

	private static boolean needValidation(Map<String, Field> fieldMap) {
		for (Field field : fieldMap.values())
			if (field.needValidation())
				return true;

		return false;
	}

	private static final Comparator<Field> BY_ORDER = new Comparator<Field>() {
		@Override
		public int compare(Field o1, Field o2) {
			int cmp = Integer.compare(o1.getOrder(), o2.getOrder());
			if(cmp == 0)
				return o1.getName().compareTo(o2.getName());

			return cmp;
		}
	};

	/**
	 * @return the fields
	 */
	public List<Field> getFields() {
		return fields;
	}

	public int getFieldCount() {
		return fields.size();
	}

	public Field getField(int order) {
		// The argument is an index into the sorted list, not a field's order value, so it runs
		// from 0 to getFieldCount() - 1.
		return fields.get(order);
	}

	/**
	 * @return 이름에 해당하는 필드
	 */
	public Field getField(String name) {
		return fieldMap.get(name);
	}

	public abstract Collection<Field> getSettableFields();

	public abstract Collection<Field> getGettableFields();

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RecordSchema [");
		builder.append(getType());
		builder.append("]\n");

		for(Field field : fieldMap.values()) {
			builder.append("\t- ");
			builder.append(field.getName());
			builder.append('[');
			builder.append(field.getSchema().getType());
			builder.append("]\n");
		}

		// Drops the trailing newline; the header always ends with one, so there is a character to
		// remove even when there are no fields.
		builder.deleteCharAt(builder.length() - 1);
		return builder.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + super.hashCode();
		result = prime * result + fieldMap.hashCode();
		return result;
	}

	@Override
	void replace(Schema from, Schema to) {
		for (Field field : fields) {
			if (field.getSchema() == from)
				field.setSchema(to);
			else
				field.getSchema().replace(from, to);
		}
	}
}
