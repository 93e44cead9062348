/*
 * Holds transaction items in a map keyed by resource id and runs start, commit, rollback and end
 * across them in the map's iteration order. An item with an already present resource id replaces
 * the earlier one, so each resource takes part once. Commit and rollback refuse to run with no
 * items, and an exception from one item stops the loop before later items. End ignores failures
 * from each item and then empties the map so the manager can be reused.
 */
package com.nhncorp.lucy.common.transaction;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransactionManager {

	private final Map<String, TransactionItem> map = new HashMap<String, TransactionItem>(2);

	public void putItem(TransactionItem transactionItem) {
		map.put(transactionItem.getResourceId(), transactionItem);
	}

	public int getCount() {
		return map.size();
	}

	public void setList(List<TransactionItem> list) {
		map.clear();
		if (list != null)
			for (TransactionItem item : list)
				putItem(item);
	}

	public Collection<TransactionItem> getList() {
		return map.values();
	}

	/**
	 * The given items are added to those already registered, and then every registered item is
	 * started.
	 */
	public void start(TransactionItem... items) {
		for (TransactionItem item : items)
			putItem(item);
		start();
	}

	public void start() {
		for (TransactionItem item : map.values())
			item.start();
	}

	public void commit() {
		checkStatus();
		for (TransactionItem item : map.values())
			item.commit();
	}

	public void rollback() {
		checkStatus();
		for (TransactionItem item : map.values())
			item.rollback();
	}

	public void end() {
		for (TransactionItem item : map.values()) {
			try {
				item.end();
			} catch (Throwable t) {
			}
		}
		map.clear();
	}

	public void checkStatus() {
		if (map == null)
			throw new TransactionException("Create new Instance of TransactionManager");
		if (map.isEmpty())
			throw new TransactionException("put TransactionItem into TransactionManager");
	}
}
