/*
 * Record schema for classes other than Map, which always reports a user type.
 */
package com.nhncorp.lucy.bloc.core.schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Map을 제외한 나머지 model에 대한 스키마 정보
 *
 */
public class ModelRecordSchema extends RecordSchema  {

	private final List<Field> settableFields = new ArrayList<Field> ();
	private final List<Field> gettableFields = new ArrayList<Field> ();

	/**
	 * @param type
	 * @param fieldMap
	 */
	public ModelRecordSchema(Class<?> type, Map<String, Field> fieldMap) {
		super(type, fieldMap);
		
		// Splits fields by accessor: a field with both getter and setter lands in both lists, and
		// one with neither lands in none; list order follows the map's iteration, not field order.
		for(Field field : fieldMap.values()) {
			if(field.hasGetter())
				gettableFields.add(field);
			if(field.hasSetter())
				settableFields.add(field);
		}
	}

	@Override
	public List<Field> getSettableFields() {
		return settableFields;
	}

	@Override
	public List<Field> getGettableFields() {
		return gettableFields;
	}

	@Override
	public boolean hasUserType() {
		return true;
	}
}
