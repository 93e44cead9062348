package com.nhncorp.lucy.bloc.core.schema;

import java.lang.reflect.Method;

/** {@link Field}의 값을 얻어오기 위한 getter */
public interface Getter {

	/**
	 * @param obj
	 * @return field value
	 */
	public Object get(Object obj);

	/**
	 * getter method에 대한 reflection 정보를 가져오기 위한 함수. null을 리턴할 수 있다.
	 */
	public Method getMethod();
}
