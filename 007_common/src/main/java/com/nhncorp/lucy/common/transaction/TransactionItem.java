/*
 * A transactional resource keyed by id, with start, commit, rollback and end steps.
 */
package com.nhncorp.lucy.common.transaction;

public interface TransactionItem {
	String getResourceId();

	void start() throws TransactionException;

	void commit() throws TransactionException;

	void rollback() throws TransactionException;

	void end() throws TransactionException;
}
