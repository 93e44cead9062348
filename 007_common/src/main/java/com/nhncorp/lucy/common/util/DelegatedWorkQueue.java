/*
 * WorkQueue whose start, continuation and completion hooks are forwarded to the Handler given at
 * construction, so behaviour is plugged in without subclassing.
 */
package com.nhncorp.lucy.common.util;

import java.util.concurrent.Callable;

public class DelegatedWorkQueue<V, E extends Callable<V>> extends WorkQueue<V, E> {
	private Handler<V, E> handler;

	/**
	 * handler is not checked here; a null handler causes a NullPointerException on the first
	 * forwarded hook.
	 */
	public DelegatedWorkQueue(Handler<V, E> handler) {
		this.handler = handler;
	}

	public DelegatedWorkQueue(Handler<V, E> handler, E... serial) {
		super(serial);
		this.handler = handler;
	}

	@Override
	protected void start(E callable) {
		handler.start(callable);
	}

	@Override
	protected boolean continueNext(E callable, V result) {
		return handler.continueNext(callable, result);
	}

	@Override
	protected boolean continueNext(E callable, V lastResult, Exception ex) {
		return handler.continueNext(callable, lastResult, ex);
	}

	@Override
	protected void completed(E callable, V result) {
		handler.completed(callable, result);
	}

	/**
	 * Two continueNext overloads are forwarded separately, one with a result and one with the last
	 * result and an exception.
	 */
	public interface Handler<V, E extends Callable<V>> {
		void start(E callable);

		boolean continueNext(E callable, V result);

		boolean continueNext(E callable, V lastResult, Exception ex);

		void completed(E callable, V result);
	}
}
