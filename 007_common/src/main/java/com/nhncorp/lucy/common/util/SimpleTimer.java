/*
 * Counts down a millisecond budget against the wall clock. start sets remain, and each elapsed or
 * elapsedBy call subtracts the time since prev, then moves prev to now.
 */
package com.nhncorp.lucy.common.util;

public class SimpleTimer implements Timer {

	protected boolean started;

	protected long prev;

	protected long remain;

	public SimpleTimer() {}

	/**
	 * @param timeout Timeout duration in millisecond. If 0 ({@link Timer#BLOCK_TIMEOUT}), Integer.MAX_VALUE is used.
	 */
	public SimpleTimer(long timeout) {
		start(timeout);
	}

	/**
	 * {@inheritDoc}
	 */
	public long start(long timeout) {
		remain = (timeout != Timer.BLOCK_TIMEOUT ? timeout : Integer.MAX_VALUE);
		prev = System.currentTimeMillis();
		started = true;
		return prev;
	}

	/**
	 * {@inheritDoc}
	 */
	public void resume() {
		// Moves the mark without charging, so time between the last check and resume is never
		// counted.
		prev = System.currentTimeMillis();
	}

	/**
	 * {@inheritDoc}
	 */
	public long remaining() {
		// A budget used up to exactly zero reports -1, while an overshoot stays negative:
		// start(100), then elapsed() after 130 ms, gives -30.
		return (remain != BLOCK_TIMEOUT ? remain : -1);
	}

	/**
	 * {@inheritDoc}
	 */
	public long elapsed() {
		long current = System.currentTimeMillis();
		remain -= (current - prev);
		prev = current;
		return remaining();
	}

	/**
	 * {@inheritDoc}
	 */
	public long elapsedBy() {
		long current = System.currentTimeMillis();
		long elapsed = current - prev;
		remain -= elapsed;
		prev = current;
		return elapsed;
	}

	/**
	 * {@inheritDoc}
	 */
	public void cancel() {
		remain = -1;
		started = false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isStarted() {
		return started;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isRemaining() {
		return remaining() > 0;
	}
}
