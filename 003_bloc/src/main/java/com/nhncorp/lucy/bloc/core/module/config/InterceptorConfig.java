package com.nhncorp.lucy.bloc.core.module.config;

import java.util.Map;

/**
 * Settings for one named interceptor: its class and the bean properties set on each instance.
 */
public class InterceptorConfig {
	private final String name;
	private final String className;
	private final Map<String, String> properties;

	public InterceptorConfig(final String name, final String className, final Map<String, String> properties) {
		this.name = name;
		this.className = className;
		this.properties = properties;
	}

	public String getName() {
		return name;
	}

	public String getClassName() {
		return className;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		return "Interceptor [name=" + name + ", class=" + className + ", properties=" + properties + "]";
	}
}
