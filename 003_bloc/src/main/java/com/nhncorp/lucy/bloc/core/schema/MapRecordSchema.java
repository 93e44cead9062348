/*
 * Record schema for Map values: its type is always Map.class, and every field counts as both
 * settable and gettable because any key can be put or read.
 */
package com.nhncorp.lucy.bloc.core.schema;

import java.util.Collection;
import java.util.Map;

/**
 * Map 타입에 대한 메타 정보
 *
 */
public class MapRecordSchema extends RecordSchema {

	public MapRecordSchema(Map<String, Field> fieldMap) {
		super(Map.class, fieldMap);
	}

	@Override
	public Collection<Field> getSettableFields() {
		return getFields();
	}

	@Override
	public Collection<Field> getGettableFields() {
		return getFields();
	}

	@Override
	public boolean hasUserType() {
		return false;
	}
}
