/*
 * Holds one warm-up entry: the procedure URI relative to the module, its parameters as JSON text,
 * the number of concurrent threads and the calls each thread makes.
 */
package com.nhncorp.lucy.bloc.core.module.config;

public final class WarmUpConfig {
	private final String uri;
	private final String params;
	private final int thread;
	private final int count;

	public WarmUpConfig(final String uri, final String params, final int thread, final int count) {
		this.uri = uri;
		this.params = params;
		this.thread = thread;
		this.count = count;
	}

	public String getUri() {
		return uri;
	}

	public String getParams() {
		return params;
	}

	public int getThread() {
		return thread;
	}

	public int getCount() {
		return count;
	}
}
