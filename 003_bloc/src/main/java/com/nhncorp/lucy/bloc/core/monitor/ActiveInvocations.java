/*
 * Tracks the requests currently being processed so that status logging can list them. The set is
 * backed by a ConcurrentHashMap, so request threads can add to and remove from it at the same
 * time. Tracking follows the status log's active-request setting: while it is off, add and remove
 * do nothing, and turning it off empties the set. getSnapshot copies the set and separates out the
 * traces that have been running longer than the slow threshold.
 */
package com.nhncorp.lucy.bloc.core.monitor;

import com.nhncorp.lucy.bloc.core.conf.MonitoringConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ActiveInvocations {
    private final MonitoringConfiguration config;
    private final Set<RequestTrace> invocations = Collections.newSetFromMap(new ConcurrentHashMap<RequestTrace, Boolean>());
    private volatile boolean enable;
    private volatile long slowThreshold;

    public ActiveInvocations(MonitoringConfiguration config) {
        this.config = config;
        this.slowThreshold = config.getSlowThreshold();
        this.enable = config.doesStatusLogIncludeActivesRequest();
    }

    /**
     * Re-reads both settings from the configuration held since construction; the clear drops every
     * tracked trace, so nothing stays behind while tracking is off.
     */
    public void updateConfiguration() {
        slowThreshold = config.getSlowThreshold();
        enable = config.doesStatusLogIncludeActivesRequest();
        if (!enable) {
            invocations.clear();
        }
    }

    public void add(RequestTrace invocation) {
        if (enable) {
            invocations.add(invocation);
        }
    }

    public void remove(RequestTrace invocation) {
        if (enable) {
            invocations.remove(invocation);
        }
    }

    public Snapshot getSnapshot() {
        List<RequestTrace> all = new ArrayList<RequestTrace>(invocations);
        List<RequestTrace> slows = new ArrayList<RequestTrace>();

        final long now = System.currentTimeMillis();
        for (RequestTrace invocation : all) {
            // Running time is measured against the current clock; e.g. with threshold 3000, a
            // trace started at 1000 is 4000 old at 5000 and counts as slow, while one exactly 3000
            // old does not.
            long running = now - invocation.getStartTime();

            if (running > slowThreshold) {
                slows.add(invocation);
            }
        }

        return new Snapshot(all, slows);
    }

    public static class Snapshot {
        private final List<RequestTrace> all;
        private final List<RequestTrace> slow;

        public Snapshot(List<RequestTrace> all, List<RequestTrace> slow) {
            // Both lists are built fresh in getSnapshot, so these unmodifiable views do not change
            // as invocations come and go.
            this.all = Collections.unmodifiableList(all);
            this.slow = Collections.unmodifiableList(slow);
        }

        public List<RequestTrace> getAll() {
            return all;
        }

        public List<RequestTrace> getSlow() {
            return slow;
        }
    }
}
