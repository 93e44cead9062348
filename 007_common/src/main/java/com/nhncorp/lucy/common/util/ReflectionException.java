/*
 * Unchecked wrapper that ReflectionUtil uses to rethrow reflection failures with their cause.
 */
package com.nhncorp.lucy.common.util;

public class ReflectionException extends RuntimeException {
	static final long serialVersionUID = -6396975145904606642L;

	public ReflectionException(Throwable cause) {
		super(cause);
	}
}
