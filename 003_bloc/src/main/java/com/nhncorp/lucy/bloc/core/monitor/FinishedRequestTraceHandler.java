/*
 * Takes finished request traces from request threads and processes them on one background thread.
 * submit marks a trace as slow, by a fixed time threshold or a statistical test, then queues it in
 * a bounded queue and counts any trace that does not fit. The thread started by start polls the
 * queue every second, applies pending configuration and drains a batch. For each trace it advances
 * the statistics clock, updates statistics and writes the access log, then warns about lost
 * traces. stop waits for the thread to exit.
 */
package com.nhncorp.lucy.bloc.core.monitor;

import com.nhncorp.lucy.bloc.core.conf.MonitoringConfiguration;
import com.nhncorp.lucy.bloc.core.monitor.satistics.ContainerStatistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinishedRequestTraceHandler implements Runnable {
    private static final int PENDING_LOG_SIZE = 100000;
    private static final int ACCESS_STATUS_SIZE = 1000;
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final MonitoringConfiguration config;
    private final AccessLogWriter accessLogWriter;
    private final ContainerStatistics statistics;
    /**
     * Bounded at 100000; when the queue is full, offer fails and the trace is counted as lost
     * instead of blocking the request thread.
     */
    private final ArrayBlockingQueue<RequestTrace> pendingLogs = new ArrayBlockingQueue<RequestTrace>(PENDING_LOG_SIZE);

    private final Map<String, String> accessStatus = Collections.synchronizedMap(new LinkedHashMap<String, String>(ACCESS_STATUS_SIZE));

    private volatile boolean run;
    private final CountDownLatch exitCheck = new CountDownLatch(1);
    private final AtomicBoolean updateConfiguration = new AtomicBoolean();
    private final AtomicInteger lostTrace = new AtomicInteger(0);

    // configuration
    private volatile double slowSignificanceLevel;
    /**
     * The worker thread writes these values and request threads read them in isSlow, hence
     * volatile.
     */
    private volatile long slowThreshold;

    // time
    private long lastTickInSeconds;

    public Map<String, String> getAccessStatus() {
        return accessStatus;
    }

    public FinishedRequestTraceHandler(MonitoringConfiguration config, ContainerStatistics statistics) {
        this.config = config;
        this.statistics = statistics;
        this.accessLogWriter = new AccessLogWriter(config);

        // Applied at once: submit judges slow calls on the request threads before this thread runs.
        doUpdateConfiguration();
    }

    public void start() {
        run = true;
        new Thread(this, "BLOC Access Logging").start();
    }

    public void stop() {
        if (run) {
            run = false;

            try {
                // Waits for the worker to leave its loop, which can take up to the one-second poll
                // timeout plus the time to finish the current batch.
                exitCheck.await();
            } catch (InterruptedException e) {
            }
        }
    }

    public void updateConfiguration() {
        updateConfiguration.set(true);
    }

    public void submit(RequestTrace trace) {
        trace.setSlow(isSlow(trace));

        // offer never blocks, so a full queue drops the trace.
        boolean success = pendingLogs.offer(trace);
        if (!success) {
            lostTrace.incrementAndGet();
        }
    }

    private boolean isSlow(RequestTrace trace) {
        // With a threshold of 1000 ms, a total of 1200 ms is slow without consulting statistics; a
        // significance level of 0.0 turns the statistical test off.
        if (trace.getTotalTime() > slowThreshold) {
            return true;
        }

        if (slowSignificanceLevel == 0.0) {
            return false;
        }

        return statistics.isSlow(trace, slowSignificanceLevel);
    }

    @Override
    public void run() {
        this.lastTickInSeconds = System.currentTimeMillis() / 1000L;
        List<RequestTrace> callLogs = new ArrayList<RequestTrace>(PENDING_LOG_SIZE);

        try {
            while (run) {
                // The timeout lets the loop recheck run and pending configuration about once a
                // second when idle.
                RequestTrace trace = pendingLogs.poll(1000, TimeUnit.MILLISECONDS);

                while (updateConfiguration.getAndSet(false)) {
                    doUpdateConfiguration();
                }

                if (trace == null) {
                    continue;
                }

                callLogs.add(trace);
                // Counting the polled trace, a batch holds at most PENDING_LOG_SIZE traces, the
                // capacity given to callLogs.
                pendingLogs.drainTo(callLogs, PENDING_LOG_SIZE - 1);

                for (RequestTrace t : callLogs) {
                    // Ticks are advanced before each trace is handled, so statistics move to the
                    // current second first.
                    checkTick(t.getEndTime());
                    handle(t);
                }
                callLogs.clear();

                if (lostTrace.get() != 0) {
                    int lost = lostTrace.getAndSet(0); // 마지막 모니터링 정보가 loggin 되기 전에 추가적인 trace 정보가 더 쌓일 수
                                                       // 있다.
                    logger.warn("Lost " + lost + " invocation traces.");
                }

            }
        } catch (Throwable e) {
            // Any error ends the thread, but the finally block still releases stop.
            logger.error("Stop monitor thread because of an exception", e);
        } finally {
            exitCheck.countDown();
        }
    }


    public void checkTick(long now) {
        final long nowInSeconds = System.currentTimeMillis() / 1000L;

        // Calls tick once for each whole clock second passed since the last tick; e.g. last 100
        // and clock 103.4 s give three ticks and leave last at 103.
        while (lastTickInSeconds < nowInSeconds) {
            statistics.tick();
            lastTickInSeconds++;
        }
    }

    private void handle(RequestTrace trace) {
        statistics.submit(trace);
        accessLogWriter.write(trace);
    }

    /**
     * Runs once on the constructing thread, and after that only on the worker thread.
     */
    private void doUpdateConfiguration() {
        slowSignificanceLevel = config.getSlowSignificanceLevel();
        slowThreshold = config.getSlowThreshold();
        accessLogWriter.updateConfiguration(config);
    }
}
