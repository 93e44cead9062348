/*
 * Turns configured warm-up entries into ready-made requests against the module's own procedures,
 * then replays them through a ContainerRequestProcessor. The static factory resolves each entry
 * and converts its JSON parameters up front, so a bad URI or unparsable params fail when the
 * handler is built rather than during warm-up. Items run one after another. Within an item, a pool
 * of worker threads sends the same request repeatedly, and a shared barrier releases them together
 * round by round.
 */
package com.nhncorp.lucy.bloc.core.module;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.module.config.WarmUpConfig;
import com.nhncorp.lucy.bloc.core.params.ParamMapToArray;
import com.nhncorp.lucy.bloc.core.processor.BlocRequest;
import com.nhncorp.lucy.bloc.core.processor.ContainerRequestProcessor;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolSpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WarmUpHandler {
	private final List<WarmUpItem> items;

	/**
	 * Builds one WarmUpItem per config in list order; the first config whose procedure or params
	 * cannot be resolved aborts the whole build with a BlocException.
	 */
	public static WarmUpHandler of(final String moduleName, final List<WarmUpConfig> configs,
			final Map<String, ResourceInfo> resourceInfoMap) {

		final List<WarmUpItem> items = new ArrayList<WarmUpItem>();

		for (final WarmUpConfig config : configs) {
			final WarmUpRequest request = makeRequest(moduleName, config, resourceInfoMap);
			final WarmUpItem item = new WarmUpItem(request, config);
			items.add(item);
		}

		return new WarmUpHandler(items);
	}

	private static WarmUpRequest makeRequest(final String moduleName, final WarmUpConfig config,
			final Map<String, ResourceInfo> resourceInfoMap) {

		// The URI is taken relative to the module, e.g. module "shop" with uri "cart.add" gives
		// "shop/cart.add", which is also the path the processor later receives.
		final String pathInString = moduleName + "/" + config.getUri();
		final ServicePath path = ServicePathParser.BASIC.parse(pathInString);
		if (path == null) {
			throw new BlocException("Cannot find warm up procedure " + pathInString);
		}

		// All three lookups (parse, resource and procedure) report the same message, so the
		// exception does not say which step failed.
		final ResourceInfo resourceInfo = resourceInfoMap.get(path.getResourceName());
		if (resourceInfo == null) {
			throw new BlocException("Cannot find warm up procedure " + pathInString);
		}

		final ProcedureInfo procedureInfo = resourceInfo.getProcedureInfo(path.getProcedureName());
		if (procedureInfo == null) {
			throw new BlocException("Cannot find warm up procedure " + pathInString);
		}

		final ObjectMapper mapper = new ObjectMapper();
		Map<?, ?> paramMap;
		try {
			paramMap = mapper.readValue(config.getParams(), Map.class);
		} catch (final IOException e) {
			throw new BlocException("Cannot parse params for warm up: " + config.getParams(), e);
		}

		// The parsed JSON object is mapped onto the procedure's parameter schema to get the
		// positional argument array stored in the request.
		final Object[] params = new ParamMapToArray(paramMap, procedureInfo.getParamsSchema()).convert();
		return new WarmUpRequest(pathInString, params);
	}

	private WarmUpHandler(final List<WarmUpItem> items) {
		this.items = items;
	}

	/**
	 * Items run sequentially on the caller's thread; each item's warmUp blocks until its workers
	 * have counted down or the wait is interrupted.
	 */
	public void warmUp(final ContainerRequestProcessor processor) throws BlocException {
		for (final WarmUpItem item : items) {
			item.warmUp(processor);
		}
	}

	private static class WarmUpItem {
		private final Logger logger = LoggerFactory.getLogger(this.getClass());
		private final WarmUpRequest request;
		private final WarmUpConfig config;
		private final CyclicBarrier barrier;
		/**
		 * Counted down once per worker in its finally block, so a worker that fails still releases
		 * the waiting caller.
		 */
		private final CountDownLatch taskLatch;

		public WarmUpItem(final WarmUpRequest request, final WarmUpConfig config) {
			this.request = request;
			this.config = config;
			// Both are sized to the thread count, and the cyclic barrier is reused every round so
			// each call goes out only when all workers reach it; a thread count below 1 makes the
			// CyclicBarrier constructor throw IllegalArgumentException.
			this.barrier = new CyclicBarrier(config.getThread());
			this.taskLatch = new CountDownLatch(config.getThread());
		}

		public void warmUp(final ContainerRequestProcessor processor) {
			final int threadNum = config.getThread();
			// A fresh pool of exactly threadNum threads per call, named "WarmUpHandler #0",
			// "WarmUpHandler #1" and so on.
			final ExecutorService executor = Executors.newFixedThreadPool(threadNum, new ThreadFactory() {
				private int num = 0;

				@Override
				public Thread newThread(final Runnable r) {
					return new Thread(r, "WarmUpHandler #" + (num++));
				}
			});

			for (int i = 0; i < threadNum; i++) {
				executor.execute(new Runnable() {

					@Override
					public void run() {
						try {
							// Each worker makes getCount() calls; with 4 threads and count 3 the
							// processor sees 3 rounds of 4 concurrent requests, 12 in all.
							for (int i = 0; i < config.getCount(); i++) {
								barrier.await();
								processor.process(request);
								logger.info("Warm Up {path={}, params={}}", config.getUri(), config.getParams());
							}

						} catch (final Exception e) {
							// Any failure ends this worker's loop early and is only logged, never
							// rethrown to the caller.
							logger.warn("Failed to warm up " + config, e);
						} finally {
							taskLatch.countDown();
						}
					}
				});
			}
			// shutdown accepts no new tasks but lets the submitted workers run, and the pool's
			// threads end once they finish.
			executor.shutdown();

			try {
				// Waits for all workers; an interruption is logged at trace level and the method
				// returns without waiting further.
				taskLatch.await();
			} catch (final Exception ignored) {
				logger.trace("Failed to warmup handler await", ignored);
			}
		}
	}

	/**
	 * Synthetic request carrying the prebuilt path and arguments; protocol and client address are
	 * both the fixed label "warmUp", and the spec is ProtocolSpec.SUPPORT_ALL.
	 */
	private static final class WarmUpRequest implements BlocRequest {
		private final String path;
		private final Object[] args;

		public WarmUpRequest(final String path, final Object[] args) {
			this.path = path;
			this.args = args;
		}

		@Override
		public String getPath() {
			return path;
		}

		@Override
		public String getProtocol() {
			return "warmUp";
		}

		@Override
		public ProtocolSpec getProtocolSpec() {
			return ProtocolSpec.SUPPORT_ALL;
		}

		@Override
		public String getClientAddress() {
			return "warmUp";
		}

		@Override
		public Object[] getArguments() {
			// Returns the stored array itself, so every worker and round of this request shares
			// one argument array.
			return args;
		}
	}

}
