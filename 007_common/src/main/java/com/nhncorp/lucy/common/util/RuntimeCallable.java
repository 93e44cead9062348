/*
 * Narrows Callable so call throws only unchecked exceptions, sparing callers a try block.
 */
package com.nhncorp.lucy.common.util;

import java.util.concurrent.Callable;

public interface RuntimeCallable<V> extends Callable<V> {

	/**
	 * {@inheritDoc}
	 * @throws RuntimeException
	 */
	V call() throws RuntimeException;
}
