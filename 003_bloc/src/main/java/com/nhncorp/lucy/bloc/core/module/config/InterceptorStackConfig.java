/*
 * Holds one named interceptor stack as ModuleConfiguration reads it: the referenced interceptor
 * names, whether the rule is inclusive, and the exception names read from the opposite list. The
 * lists are stored as passed in, not copied.
 */
package com.nhncorp.lucy.bloc.core.module.config;

import java.util.List;

public class InterceptorStackConfig {
	private final String name;
	private final List<String> interceptorRefNames;
	private final boolean inclusive;
	private final List<String> exceptions;

	public InterceptorStackConfig(final String name, final List<String> interceptorRefNames,
			final boolean inclusive, final List<String> exceptions) {
		this.name = name;
		this.interceptorRefNames = interceptorRefNames;
		this.inclusive = inclusive;
		this.exceptions = exceptions;
	}

	public String getName() {
		return name;
	}

	public List<String> getInterceptorRefNames() {
		return interceptorRefNames;
	}

	public boolean isInclusive() {
		return inclusive;
	}

	public List<String> getExceptions() {
		return exceptions;
	}
}
