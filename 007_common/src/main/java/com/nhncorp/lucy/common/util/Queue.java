/*
 * Provides a synchronized FIFO queue over a list: put and putAll append and wake waiters, pull
 * blocks until an element exists, and get and peek return null when empty. With a non-negative
 * rotateSize, each put trims the oldest elements so that at most rotateSize remain.
 */
package com.nhncorp.lucy.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import org.apache.commons.collections.iterators.IteratorEnumeration;

public class Queue<T> {
	public final static int INFINITE = -1;
	private final RangedList elements;
	private int rotateSize = INFINITE;

	public Queue() {
		elements = new RangedList();
	}

	public Queue(int rotateSize) {
		elements = new RangedList();
		this.rotateSize = rotateSize;
	}

	public synchronized void put(T object) {
		elements.add(object);
		removeOld();
		notify();
	}

	public synchronized void putAll(T... object) {
		elements.addAll(Arrays.asList(object));
		removeOld();
		notifyAll();
	}

	public synchronized T pull() {
		// Re-checks in a loop because a wakeup does not guarantee an element is left; interrupts
		// are ignored and the wait resumes.
		while (isEmpty()) {
			try {
				wait();
			} catch (InterruptedException ex) {
			}
		}

		return (T) elements.remove(0);
	}

	public synchronized T get() {
		return elements.isEmpty() ? null : (T) elements.remove(0);
	}
	
	public synchronized T[] toArray(T[] t) {
		return (T[]) elements.toArray(t);
	}

	public synchronized Object peek(int index) {
		return elements.get(index);
	}

	public synchronized T peek() {
		return elements.isEmpty() ? null : (T) elements.get(0);
	}

	public synchronized boolean isEmpty() {
		return elements.isEmpty();
	}

	public synchronized int size() {
		return elements.size();
	}

	public synchronized int search(T o) {
		return elements.indexOf(o);
	}

	public synchronized Enumeration elements() {
		return new IteratorEnumeration(elements.iterator());
	}

	public synchronized void clear() {
		elements.clear();
	}

	private void removeOld() {
		if (rotateSize <= INFINITE)
			return;

		// For example, rotateSize 3 with 5 elements gives excessive 2, which removes indices 0 and
		// 1 and keeps the newest three.
		int excessive = elements.size() - rotateSize;
		if (excessive > 0) {
			elements.removeRange(0, excessive);
		}
	}

	@SuppressWarnings("serial")
	private class RangedList<T> extends ArrayList<T> {
		public void removeRange(int fromIndex, int toIndex) {
			super.removeRange(fromIndex, toIndex);
		}
	}
}
