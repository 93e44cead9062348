/*
 * Contract for a restartable millisecond countdown; SimpleTimer maps BLOCK_TIMEOUT, which is zero,
 * to Integer.MAX_VALUE.
 */
package com.nhncorp.lucy.common.util;

public interface Timer {

	long BLOCK_TIMEOUT = 0;

	long start(long timeout);

	void resume();

	long remaining();

	long elapsed();

	long elapsedBy();

	void cancel();

	boolean isStarted();

	boolean isRemaining();
}
