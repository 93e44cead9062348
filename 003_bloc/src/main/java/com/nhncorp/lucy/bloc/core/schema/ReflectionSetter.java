/*
 * Sets a field by invoking a reflected single-argument method on the target object.
 */
package com.nhncorp.lucy.bloc.core.schema;

import com.nhncorp.lucy.bloc.core.BlocException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * reflection을 이용한 순수 자바빈 나 property descriptor를 이용한 setter
 *
 */
public class ReflectionSetter implements Setter {

	private final Method method;

	/**
	 * @param method
	 */
	public ReflectionSetter(Method method) {
		this.method = method;
	}

	@Override
	public void set(Object obj, Object value) throws BlocException {
		try {
			method.invoke(obj, value);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new BlocException(e);
		}
	}

	@Override
	public Method getMethod() {
		return method;
	}
}
