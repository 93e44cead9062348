/*
 * Gives a typed view over a flat module Configuration: each getter reads a fixed key or key family
 * and returns it as a string, list or map, and nothing is built until a getter is called.
 * Warm-ups, interceptors and interceptor stacks are discovered by scanning keys of the form prefix
 * + name + suffix. Each one is then completed by reading sibling keys that share that name.
 */
package com.nhncorp.lucy.bloc.core.module.config;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.conf.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ModuleConfiguration {
	private final Configuration raw;

	public ModuleConfiguration(final Configuration properties) {
		this.raw = properties;
	}

	public List<String> getContextListeners() {
		return raw.getList("context-listener-names", ",");
	}

	public Map<String, String> getContextInitialParams() {
		return raw.getSubMapWithOptionalPostfix("init-param.", ".value");
	}

	public String getObjectFactory() {
		return raw.get("object-factory-name");
	}

	public Map<String, String> getObjectFactoryProperties() {
		return raw.getSubMapWithOptionalPostfix("factory-property.", ".value");
	}

	/**
	 * Resource names are split on ';' while the other lists here are split on ','.
	 */
	public List<String> getExternalResources() {
		return raw.getList("resource-names", ";");
	}

	public List<String> getClassPathOrder() {
		return raw.getList("initial.classpath", ",");
	}

	public String getEsmServiceCode() {
		return raw.get("esm-service-code");
	}

	public List<WarmUpConfig> getWarmUps() {
		// Each "warmup.<name>.uri" key defines one entry; e.g. warmup.ping.uri=echo with
		// warmup.ping.threads=4 and no count key gives WarmUpConfig(echo, params, 4, 1), since
		// threads and count default to 1.
		final Map<String, String> uris = raw.getSubMap("warmup.", ".uri");
		final List<WarmUpConfig> warmingUps = new ArrayList<WarmUpConfig>(uris.size());

		for (final Map.Entry<String, String> entry : uris.entrySet()) {
			final String name = entry.getKey();
			final String uri = entry.getValue();
			final String params = raw.get("warmup." + name + ".params");
			final int thread = raw.getInt("warmup." + name + ".threads", 1);
			final int count = raw.getInt("warmup." + name + ".count", 1);
			warmingUps.add(new WarmUpConfig(uri, params, thread, count));
		}

		return warmingUps;
	}

	public List<InterceptorConfig> getInterceptors() {
		final List<InterceptorConfig> configs = new ArrayList<InterceptorConfig>();
		Map<String, String> interceptors = raw.getSubMap("interceptor.", ".class");
		for (Map.Entry<String, String> entry : interceptors.entrySet()) {
			String name = entry.getKey();
			String className = entry.getValue();
			// The comma-separated property entries are loaded into a fresh Configuration and
			// flattened, so each interceptor gets its own property map.
			List<String> properties = raw.getList("interceptor." + name + ".properties", ",");
			Configuration config = new Configuration();
			config.set(properties);
			Map<String, String> propertyMap = config.toMap();
			configs.add(new InterceptorConfig(name, className, propertyMap));
		}
		return configs;
	}

	public List<InterceptorStackConfig> getInterceptorStacks() {
		List<InterceptorStackConfig> configs = new ArrayList<InterceptorStackConfig>();
		Map<String, String> stacks = raw.getSubMap("interceptor-stack.", ".rule");
		for (Map.Entry<String, String> entry : stacks.entrySet()) {
			String name = entry.getKey();
			String rule = entry.getValue();

			boolean inclusive;
			// Only "inclusive" and "exclusive" are accepted; any other value fails the whole call
			// with BlocException.
			switch (rule) {
			case "inclusive":
				inclusive = true;
				break;
			case "exclusive":
				inclusive = false;
				break;
			default:
				throw new BlocException("Illegal interceptor stack rule:" + rule);
			}

			List<String> interceptorNames = raw.getList("interceptor-stack." + name + ".ref", ",");
			// The exception list comes from the opposite key: an inclusive stack reads ".exclude"
			// and an exclusive one ".include", e.g. inclusive stack "api" reads
			// interceptor-stack.api.exclude.
			String exceptionPropertyName = "interceptor-stack." + name + ('.' + (inclusive ? "exclude" : "include"));
			List<String> exceptions = raw.getList(exceptionPropertyName, ",");
			configs.add(new InterceptorStackConfig(name, interceptorNames, inclusive, exceptions));
		}
		return configs;
	}

}
