/*
 * Checks the loading contract of ObjectCache. Four threads asking for the same key while the
 * loader is blocked share a single load and get the same value. A value whose isValid turns false
 * is loaded again on the next get.
 */
package com.nhncorp.lucy.common.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ObjectCacheTest {

    static class Item implements Validatable {
        /**
         * Flipped by the test thread to make the cached value stale.
         */
        volatile boolean valid = true;

        public boolean isValid() {
            return valid;
        }
    }

    @Test
    public void loadsOncePerKeyAcrossThreadsAndReloadsAnInvalidValue() throws Exception {
        final ObjectCache<String, Item> cache = new ObjectCache<String, Item>();
        final AtomicInteger loads = new AtomicInteger();
        final CountDownLatch release = new CountDownLatch(1);
        final Callable<Item> loader = new Callable<Item>() {
            public Item call() throws Exception {
                loads.incrementAndGet();
                // Holds the load open until released, so the four gets overlap with a load still
                // in progress.
                release.await();
                return new Item();
            }
        };

        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Future<Item>> results = new ArrayList<Future<Item>>();
            for (int i = 0; i < 4; i++) {
                results.add(pool.submit(new Callable<Item>() {
                    public Item call() throws Exception {
                        return cache.get("key", loader);
                    }
                }));
            }
            // Gives the tasks time to reach get before the load finishes; this makes the overlap
            // likely, not certain, but a late task would still find the cached value and loads
            // would stay at 1.
            Thread.sleep(100);
            release.countDown();
            Item first = results.get(0).get();
            for (Future<Item> result : results) {
                assertSame(first, result.get());
            }
            // One load for four requests shows that the concurrent gets waited on a single load.
            assertEquals(1, loads.get());
            assertSame(first, cache.get("key", loader));

            first.valid = false;
            // The latch is already at zero, so this reload returns at once.
            Item reloaded = cache.get("key", loader);
            assertNotSame(first, reloaded);
            assertEquals(2, loads.get());
            assertSame(reloaded, cache.peek("key"));
        } finally {
            pool.shutdownNow();
        }
    }
}
