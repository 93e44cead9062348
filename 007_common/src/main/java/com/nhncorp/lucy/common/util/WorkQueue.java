/*
 * Runs queued Callables one after another in insertion order. Subclass hooks may stop the chain
 * after a result or a failure, and the last work run is then reported through completed.
 */
package com.nhncorp.lucy.common.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class WorkQueue<V, E extends Callable<V>> implements Runnable {

	protected final List<E> works;

	public WorkQueue() {
		works = new LinkedList<E>();
	}

	public WorkQueue(E... serial) {
		works = new LinkedList<E>();
		works.addAll(Arrays.asList(serial));
	}

	public WorkQueue<V, E> addWork(E work) {
		works.add(work);
		return this;
	}

	public WorkQueue<V, E> addWorks(E... serial) {
		works.addAll(Arrays.asList(serial));
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public void run() {
		E work = null;
		V result = null;
		Iterator<E> it = works.iterator();
		while (it.hasNext()) {
			work = it.next();
			try {
				start(work);
				result = work.call();
				// After the last work there is nothing to continue to, so its result goes to
				// completed without asking continueNext.
				if (!it.hasNext() || continueNext(work, result)) {
					continue;
				}
			} catch (Exception ex) {
				// a failed work that is not continued aborts without completion
				if (!continueNext(work, result, ex)) {
					return;
				}
				// A continued failure leaves result at the previous work's value, so completed can
				// receive the last work with an earlier result. An empty queue gives
				// completed(null, null).
				continue;
			}
			break;
		}
		completed(work, result);
	}

	protected void start(E callable) {
	}

	protected boolean continueNext(E callable, V result) {
		return true;
	}

	protected boolean continueNext(E callable, V lastResult, Exception ex) {
		return false;
	}

	protected void completed(E callable, V result) {
	}
}
