/*
 * Two test helpers. Fail runs a callable once and passes only if it throws and the thrown
 * exception and its causes match the given classes in order. Performance runs tasks in a loop on a
 * fixed pool of threads, released together by a barrier. It discards counts from a warm-up period,
 * then counts successes and failures until a timeout and returns both counts.
 */
package com.nhncorp.lucy.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assert;

/**
 * Utility for create test code.
 *
 */
public class TestTemplate {

	public static <T> void failure(Callable<T> callable, Class<? extends Exception>... classes) throws AssertionError {
		failure(classes).test(callable);
	}

	public static Fail failure(Class<? extends Exception>... classes) {
		return new Fail(classes);
	}

	public static class Fail {

		private Class<? extends Exception>[] classes;

		private Fail(Class<? extends Exception>... classes) {
			this.classes = classes;
		}

		public <T extends Callable<?>> void test(T callable) {
			try {
				callable.call();
			} catch (Throwable t) {
				Throwable current = t;
				// classes[0] must match the thrown exception, classes[1] its cause, and so on.
				// failure(c, RuntimeException.class, IOException.class) passes for a
				// RuntimeException caused by an IOException. With no classes, any throwable
				// passes.
				for (Class<? extends Exception> clazz : classes) {
					if (!clazz.isInstance(current)) {
						Assert.fail("not expected exception " + t);
					}
					current = current.getCause();
				}
				return;
			}
			Assert.fail("exception is not thrown");
		}

	}

	public static Performance performance(int thread) {
		return new Performance(thread);
	}

	public static Performance performance(Callable<?> callable, int thread) {
		return performance(thread).task(callable);
	}

	public static class Performance implements Runnable {

		private static final long DEFAULT_WARMUP = 2000;

		private static final long DEFAULT_INTERVAL = -1;

		private long warmup = DEFAULT_WARMUP;

		private long interval = DEFAULT_INTERVAL;

		private ExecutorService executor;

		private AtomicInteger success = new AtomicInteger();

		private AtomicInteger failed = new AtomicInteger();

		private AtomicBoolean complete = new AtomicBoolean();

		private List<Callable<?>> callables;

		private CountDownLatch latch;

		private CyclicBarrier barrier;

		private boolean random;

		private AtomicInteger indexer = new AtomicInteger();

		private Random randomizer = new Random();

		public Performance(int thread) {
			executor = Executors.newFixedThreadPool(thread);
			callables = new ArrayList<Callable<?>>();
			// The extra barrier party is the thread calling test, so timing starts once every
			// worker is ready; the latch counts workers that have left their loop.
			barrier = new CyclicBarrier(thread + 1);
			latch = new CountDownLatch(thread);
		}

		public Performance task(Callable<?>... callables) {
			this.callables.addAll(Arrays.asList(callables));
			return this;
		}

		public Performance warmup(long warmup) {
			this.warmup = warmup;
			return this;
		}

		public Performance interval(long interval) {
			this.interval = interval;
			return this;
		}

		public Performance sequencial() {
			random = false;
			return this;
		}

		public Performance random() {
			random = true;
			return this;
		}

		public int[] test(long timeout, TimeUnit timeunit) throws Exception {
			for (int i = 0; i < latch.getCount(); i++) {
				executor.execute(this);
			}
			barrier.await();
			if (warmup > 0L) {
				// Workers count down only after complete is set, so this wait simply lasts the
				// warm-up time before the counters are reset.
				latch.await(warmup, TimeUnit.MILLISECONDS);
				success.set(0);
				failed.set(0);
			}
			latch.await(timeout, timeunit);
			complete.set(true);
			// Waits for every worker to finish its current call and exit before the counts are
			// read.
			latch.await();
			executor.shutdownNow();
			return new int[] {success.get(), failed.get()};
		}

		public void run() {
			try {
				barrier.await();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			while (!complete.get()) {
				try {
					execute();
				} catch (Throwable ex) {
					failed.incrementAndGet();
					// A failure skips the interval sleep and goes straight to the next call.
					continue;
				}
				success.incrementAndGet();
				if (interval > 0) {
					try {
						Thread.sleep(interval);
					} catch (InterruptedException ignored) {
					}
				}
			}
			latch.countDown();
		}

		protected void execute() throws Exception {
			// Round-robin starts at index 1 because incrementAndGet runs first: with three tasks
			// the order is 1, 2, 0, 1. With no tasks, every call throws and counts as a failure.
			callables.get(random ? randomizer.nextInt(callables.size()) : indexer.incrementAndGet() % callables.size())
					.call();
		}

	}
}
