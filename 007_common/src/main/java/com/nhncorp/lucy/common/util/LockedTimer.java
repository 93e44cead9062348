/*
 * Wraps each SimpleTimer operation in one Lock and adds a Condition on that lock for timed waits.
 * waitInterval and awake take the lock themselves, while the InLock variants expect the caller to
 * hold it already, for example a caller sharing the lock passed to the second constructor. cancel
 * signals the condition so that threads waiting in waitInterval return early.
 */
package com.nhncorp.lucy.common.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LockedTimer extends SimpleTimer {

	private final Lock lock;
	private final Condition condition;

	public LockedTimer(long timeout) {
		this(new ReentrantLock(), timeout);
	}

	public LockedTimer(Lock lock, long timeout) {
		this.lock = lock;
		this.condition = lock.newCondition();
		// The timer starts at construction, through the locked start override below.
		start(timeout);
	}

	public Condition newCondition() {
		return lock.newCondition();
	}

	public long start(long timeout) {
		lock.lock();
		try {
			return super.start(timeout);
		} finally {
			lock.unlock();
		}
	}

	public void resume() {
		lock.lock();
		try {
			super.resume();
		} finally {
			lock.unlock();
		}
	}

	public long remaining() {
		lock.lock();
		try {
			return super.remaining();
		} finally {
			lock.unlock();
		}
	}

	public long elapsed() {
		lock.lock();
		try {
			return super.elapsed();
		} finally {
			lock.unlock();
		}
	}

	public long elapsedBy() {
		lock.lock();
		try {
			return super.elapsedBy();
		} finally {
			lock.unlock();
		}
	}

	public boolean waitInterval(long timeout) {
		lock.lock();
		try {
			return waitIntervalInLock(timeout);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Waits at most the smaller of elapsed() and timeout in milliseconds, and an interrupt ends
	 * the wait early. Returns true only when elapsedBy() has reached timeout after the wait, and
	 * false without waiting when either value is zero or less.
	 */
	public boolean waitIntervalInLock(long timeout) {
		long remain = elapsed();
		if (remain > 0 && timeout > 0) {
			long waitTime = Math.min(remain, timeout);
			try {
				condition.await(waitTime, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			}

			return elapsedBy() >= timeout;
		}

		return false;
	}

	public void awake() {
		lock.lock();
		try {
			awakeInLock();
		} finally {
			lock.unlock();
		}
	}

	public void awakeInLock() {
		condition.signalAll();
	}

	public void cancel() {
		lock.lock();
		try {
			super.cancel();
			condition.signalAll();
		} finally {
			lock.unlock();
		}
	}

	public boolean isStarted() {
		lock.lock();
		try {
			return super.isStarted();
		} finally {
			lock.unlock();
		}

	}

	@Override
	public String toString() {
		return "R" + remaining();
	}
}
