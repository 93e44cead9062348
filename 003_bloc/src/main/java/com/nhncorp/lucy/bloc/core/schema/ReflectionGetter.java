/*
 * Reads a property by invoking a no-argument getter Method on the given object. Any reflection
 * failure is wrapped in the unchecked BlocException.
 */
package com.nhncorp.lucy.bloc.core.schema;

import com.nhncorp.lucy.bloc.core.BlocException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * reflection을 이용한 순수 자바빈 getter
 *
 */
public class ReflectionGetter implements Getter {

	private final Method method;

	/**
	 * @param method
	 */
	public ReflectionGetter(Method method) {
		this.method = method;
	}

	@Override
	public Object get(Object obj) throws BlocException {
		try {
			// An exception thrown by the getter itself arrives wrapped in
			// InvocationTargetException, and that wrapper becomes the BlocException's cause.
			return method.invoke(obj);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new BlocException(e);
		}
	}

	@Override
	public Method getMethod() {
		return method;
	}
}
