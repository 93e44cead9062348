/*
 * Implements a String-keyed map over a LinkedHashMap in which a key holds either a single value
 * or, once it gets more than one, a ManagedList of values. The protected element and list methods
 * read and write that shape, and iteration flattens it into one entry per value in key insertion
 * order. The public Map methods pass straight to the backing map, so get returns the ManagedList
 * itself for a multi-valued key.
 */
package com.nhncorp.lucy.common.util;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GenericMap<T> implements Map<String, Object>, Iterable<Map.Entry<String, T>> {
	/**
	 * Values are a single T or a ManagedList of T; subclasses use this shape directly.
	 */
	protected Map<String, Object> map = new LinkedHashMap<String, Object>();

	public Object get(Object key) {
		return map.get(key);
	}

	public Object remove(Object key) {
		return map.remove(key);
	}

	public Object put(String key, Object value) {
		return map.put(key, value);
	}

	public void putAll(Map m) {
		 map.putAll(m);
	}

	public int size() {
		return map.size();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public void clear() {
		map.clear();
	}

	public Set<String> keySet() {
		return map.keySet();
	}

	public Collection<Object> values() {
		return map.values();
	}

	public Set<Entry<String, Object>> entrySet() {
		return map.entrySet();
	}

	/* multi-valued keys are flattened into one entry per value */
	@SuppressWarnings("unchecked")
	public Iterator<Entry<String, T>> iterator() {
		final Iterator<Entry<String, Object>> entryIterator = entrySet().iterator();

		return new Iterator<Entry<String, T>>() {
			private int index;
			private String field;
			private List<T> current;

			public boolean hasNext() {
				return (current != null && current.size() > index) || entryIterator.hasNext();
			}

			public Entry<String, T> next() {
				if (current != null && current.size() > index)
					return new SimpleEntry<String, T>(field, current.get(index++));

				current = null;

				Entry<String, Object> entry = entryIterator.next();
				String field = entry.getKey();
				if (entry.getValue() instanceof ManagedList) {
					index = 0;
					this.field = field;
					current = (List<T>) entry.getValue();
					// setList, addList and remove never leave an empty ManagedList, so get(0) holds.
					return new SimpleEntry<String, T>(field, current.get(index++));
				}
				return new SimpleEntry<String, T>(field, (T) entry.getValue());
			}

			public void remove() {
				// index is already past the value next() returned.
				if (current != null) {
					current.remove(--index);
					if (current.isEmpty())
						entryIterator.remove();
				} else
					entryIterator.remove();
			}
		};
	}

	public boolean containsKey(Object key) {
		// A DomainModel.FIELD key is looked up by its name().
		return (map.containsKey(key instanceof DomainModel.FIELD ? ((DomainModel.FIELD) key).name() : key));
	}

	public boolean containsValue(Object value) {
		for (Entry<String, Object> entry : map.entrySet()) {
			Object valueList = entry.getValue();
			// Values inside a multi-valued key count as contained.
			if (valueList instanceof ManagedList) {
				if (((ManagedList)valueList).contains(value))
					return true;
			} else if (value.equals(valueList))
				return true;
		}
		return false;
	}

	public int hashCode() {
		return map.hashCode();
	}

	public boolean equals(Object obj) {
		// Only the backing maps are compared, and only against another GenericMap.
		if (!(obj instanceof GenericMap<?>))
			return false;

		GenericMap<?> another = (GenericMap<?>) obj;
		return map.equals(another.map);
	}

	public String toString() {
		return map.toString();
	}

	protected void setElement(String key, T value) {
		map.put(key, value);
	}

	@SuppressWarnings("unchecked")
	protected void addElement(String key, T value) {
		// Example: adding x then y under "a" stores x, then replaces it with ManagedList [x, y]; a
		// third add appends to that list.
		if (!map.containsKey(key)) {
			map.put(key, value);
			return;
		}

		Object prev = map.get(key);
		// Only a ManagedList is treated as multi-valued, so a plain List stored via put stays a
		// single value.
		if (prev instanceof ManagedList)
			((List<T>) prev).add(value);
		else {
			List<T> newList = new ManagedList<T>();
			newList.add((T) prev);
			newList.add(value);
			map.put(key, newList);
		}
	}

	@SuppressWarnings("unchecked")
	protected void setList(String key, List value) {
		// No values leave no key, as removeElement does with a list it empties.
		if (value.isEmpty())
			map.remove(key);
		else
			map.put(key, new ManagedList<T>((List<T>) value));
	}

	@SuppressWarnings("unchecked")
	protected void addList(String key, List toadd) {
		if (!map.containsKey(key)) {
			// An empty list under a missing key adds nothing, so no empty ManagedList is stored.
			if (!toadd.isEmpty())
				map.put(key, new ManagedList<T>(toadd));
			return;
		}

		Object prev = map.get(key);
		if (prev instanceof ManagedList)
			((List<T>) prev).addAll(toadd);
		else {
			List<T> newList = new ManagedList<T>();
			newList.add((T) prev);
			newList.addAll(toadd);
			map.put(key, newList);
		}
	}

	protected T getElement(String key) {
		return getElement(key, 0, null);
	}

	protected T getElement(String key, int nth) {
		return getElement(key, nth, null);
	}

	@SuppressWarnings("unchecked")
	protected T getElement(String key, int nth, T defaultValue) {
		// With a null default a missing key reads as null; with a default, a missing key or nth
		// past the values gives the default, yet a key mapped to null still returns null. Example:
		// a single value with nth 1 returns defaultValue.
		boolean exsist = defaultValue == null || map.containsKey(key);

		Object value = map.get(key);
		if (value instanceof ManagedList) {
			List<T> values = (List<T>) value;
			return values.size() > nth ? values.get(nth) : defaultValue;
		}
		return exsist && nth == 0 ? (T) value : defaultValue;
	}

	@SuppressWarnings("unchecked")
	protected T removeElement(DomainModel.FIELD key, int nth, T defaultValue) {
		if (!map.containsKey(key.name()))
			return defaultValue;

		// For nth 0 the entry is removed first and put back below if values remain, which moves
		// the key to the end of the insertion order.
		Object value = nth == 0 ? map.remove(key.name()) : map.get(key.name());
		if (value instanceof ManagedList) {
			List<T> values = (List<T>) value;
			T result = values.size() > nth ? values.remove(nth) : defaultValue;
			if (nth > 0 && values.isEmpty())
				map.remove(key.name());
			else if (nth == 0 && !values.isEmpty())
				map.put(key.name(), values);
			return result;
		}
		// A single value is removed only at nth 0; otherwise it stays and defaultValue is
		// returned.
		return nth == 0 ? (T) value : defaultValue;
	}

	@SuppressWarnings("unchecked")
	protected List<T> getList(String key) {
		if (!map.containsKey(key)) 
			return Collections.emptyList();

		Object prev = map.get(key);
		// Both branches return a fresh copy, so changes to the result do not reach the map.
		if (prev instanceof ManagedList)
			return new ArrayList<T>((List<T>) prev);
		return new ArrayList<T>(Arrays.asList((T) prev));
	}

	@SuppressWarnings("unchecked")
	protected List<T> removeList(String key) {
		if (!map.containsKey(key))
			return Collections.emptyList();

		Object prev = map.remove(key);
		if (prev instanceof ManagedList)
			return new ArrayList<T>((List<T>) prev);
		return new ArrayList<T>(Arrays.asList((T) prev));
	}

	/**
	 * Marker type that tells the map's own multi-value lists apart from values that are lists.
	 */
	protected class ManagedList<E> extends ArrayList<E> {
		public ManagedList() {}

		public ManagedList(int initial) {
			super(initial);
		}
		public ManagedList(Collection<? extends E> c) {
			super(c);
		}
	}
	
}
