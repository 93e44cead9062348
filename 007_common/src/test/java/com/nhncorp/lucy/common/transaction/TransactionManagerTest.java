/*
 * Checks TransactionManager with recording TransactionItems: start, commit and end reach every
 * item, the count is zero after end, rollback reaches the item, and commit with no items throws
 * TransactionException. item creates anonymous items that append "id action" to the calls list
 * that the test then asserts on.
 */
package com.nhncorp.lucy.common.transaction;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TransactionManagerTest {

    private final List<String> calls = new ArrayList<String>();

    private TransactionItem item(final String id) {
        return new TransactionItem() {
            public String getResourceId() {
                return id;
            }

            public void start() {
                calls.add(id + " start");
            }

            public void commit() {
                calls.add(id + " commit");
            }

            public void rollback() {
                calls.add(id + " rollback");
            }

            public void end() {
                calls.add(id + " end");
            }
        };
    }

    @Test
    public void commitsAndRollsBackEveryItem() {
        TransactionManager manager = new TransactionManager();
        manager.start(item("db"), item("cache"));
        manager.commit();
        manager.end();
        // Sorting keeps the check independent of the order in which the manager visits the items.
        Collections.sort(calls);
        assertEquals("[cache commit, cache end, cache start, db commit, db end, db start]", calls.toString());
        assertEquals(0, manager.getCount());

        calls.clear();
        manager.start(item("db"));
        manager.rollback();
        // With one item the order is fixed: start, then rollback, and no end because end was not
        // called.
        assertEquals("[db start, db rollback]", calls.toString());
    }

    @Test(expected = TransactionException.class)
    public void commitWithoutItemsFails() {
        new TransactionManager().commit();
    }
}
