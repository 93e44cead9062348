/*
 * Creates objects by class name through ResourceLoader's class loader, using a no-arg constructor,
 * a constructor matched to the runtime argument types, explicit parameter classes, or bean
 * properties applied with BeanUtils. Failures are rethrown as ReflectionException, and
 * InvocationTargetException is unwrapped so that the constructor's own exception becomes the
 * cause. It also copies non-final declared fields between objects of one class and formats short
 * method signatures.
 */
package com.nhncorp.lucy.common.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

public class ReflectionUtil {
	@SuppressWarnings("unchecked")
	public static Class createClass(String className) {
		// A null or empty name returns null instead of throwing; any loading failure, such as
		// ClassNotFoundException, is wrapped in ReflectionException.
		if (!StringUtils.isEmpty(className)) {
			try {
				return new ResourceLoader().getClassLoader().loadClass(className);
			} catch (Exception e) {
				throw new ReflectionException(e);	
			}
		}
		
		return null;
	}

	@SuppressWarnings("unchecked")
	public static Object createInstance(String className) {
		Class clsDefault = createClass(className);
		
		try {
			// With a null or empty name the class is null, and the resulting NullPointerException
			// is also wrapped in ReflectionException.
			return clsDefault.newInstance();
		} catch (Exception except) {
			throw new ReflectionException(except);
		}
	}

	@SuppressWarnings("unchecked")
	public static Object createInstance(String className, Object... paramValue) {
		try {
			// Uses the first public constructor, in getConstructors() order, whose parameters
			// accept the arguments; that order is not specified, so which of two fitting overloads
			// wins is not fixed.
			Constructor constructor = findConstructor(className, paramValue);
			return constructor.newInstance(paramValue);
		} catch (InvocationTargetException e) {
			throw new ReflectionException(e.getTargetException());
		} catch (Exception e) {
			throw new ReflectionException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Constructor findConstructor(String className, Object[] params) throws NoSuchMethodException {
		Class clazz = createClass(className);
		
		for (Constructor constructor : clazz.getConstructors()) {
			Class[] paramTypes = constructor.getParameterTypes();
			if (isApplicable(params, paramTypes)) {
				return constructor;
			}
		}
		
		throw new NoSuchMethodException(className + ".<init>(" + Arrays.asList(params) + ")");
	}

	@SuppressWarnings("unchecked")
	private static boolean isApplicable(Object[] params, Class[] paramTypes) {
		// A null argument fits any reference parameter but no primitive one; other arguments are
		// checked by runtime class, so an Integer fits int, Number or Object.
		if (params.length != paramTypes.length) {
			return false;
		}
		for (int i = 0; i < params.length; i++) {
			if (params[i] == null ? paramTypes[i].isPrimitive() : !isApplicable(paramTypes[i], params[i].getClass())) {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public static boolean isApplicable(Class expected, Class current) {
		// Allows boxing in both directions besides plain assignability (int to Integer or Number,
		// Integer to int), but not widening such as int to long.
		if (!expected.isAssignableFrom(current)) {
			if (current.isPrimitive() && expected.isAssignableFrom(ClassUtils.primitiveToWrapper(current))) {
				return true;
			} else if (expected.isPrimitive() && ClassUtils.primitiveToWrapper(expected).isAssignableFrom(current)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public static Object createInstance(String className, Class[] paramClazz, Object[] paramValue) {
		Class clsDefault = createClass(className);
		
		try {
			// Unlike the other overloads, a null class returns null here instead of an exception.
			if (clsDefault == null)
				return null;
			
			// getConstructor matches exact parameter classes, so int.class and Integer.class
			// differ here, unlike the varargs overload.
			Constructor constructor = clsDefault.getConstructor(paramClazz);
			return constructor.newInstance(paramValue);
		} catch (InvocationTargetException e) {
			throw new ReflectionException(e.getTargetException());
		} catch (Exception e) {
			throw new ReflectionException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static Object createInstance(String className, Map properties) {
		Class clazz = createClass(className);
		
		try {
			Object result = clazz.newInstance();
			BeanUtils.populate(result, properties);
			
			return result;
		} catch (InvocationTargetException e) {
			throw new ReflectionException(e.getTargetException());
		} catch (Exception e) {
			throw new ReflectionException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static Object copyFields(Object from, Object to) throws IllegalArgumentException, IllegalAccessException {
		// Only fields declared directly in that class are visited, so superclass fields are not
		// copied; values are assigned by reference, which makes a shallow copy.
		if (from.getClass() != to.getClass()) {
			throw new IllegalArgumentException("diffrent class type from " + from.getClass() + " to " + to.getClass());
		}
		
		for (Field field : from.getClass().getDeclaredFields()) {
			int modifier = field.getModifiers();
			if (!Modifier.isFinal(modifier)) {
				field.setAccessible(true);
				field.set(to, field.get(from));
			}
		}
		return to;
	}
	
	/* 
	 * Builds a short signature such as "someMethod(String, int[])" from the
	 * method name and the simple names of its parameter types.
	 */
	public static String getSimpleName(Method method) {
		StringBuilder builder = new StringBuilder();
		builder.append(method.getName()).append('(');
	    Class<?>[] params = method.getParameterTypes();
	    for (int i = 0; i < params.length; i++) {
	        appendTypeName(builder, params[i]);
	        if (i < params.length - 1) {
	            builder.append(", ");
	        }
	    }
	    return builder.append(')').toString();
	}
		
	/**
	 * Unwraps arrays to their component type and appends one "[]" per dimension, so int[][] is
	 * written as "int[][]".
	 */
	private static void appendTypeName(StringBuilder builder, Class type) {
		if (type.isArray()) {
			try {
				Class cl = type;
				int dimensions = 0;
				while (cl.isArray()) {
					dimensions++;
					cl = cl.getComponentType();
				}
				builder.append(cl.getSimpleName());
				for (int i = 0; i < dimensions; i++) {
					builder.append("[]");
				}
				return;
			} catch (Throwable e) {
				;
			}
		}
		builder.append(type.getSimpleName());
	}
}
