/*
 * Exposes server-wide request statistics and per-protocol worker thread figures as one management
 * bean named bloc:type=summary. The factory reads each protocol handler's maximum worker thread
 * count once. Request counts and timings are read from the shared statistics object on every call.
 * Active counts come from a fresh snapshot of in-flight invocations, filtered by the protocol
 * recorded on each raw request.
 */
package com.nhncorp.lucy.bloc.core.monitor.legacy;

import com.nhncorp.lucy.bloc.core.monitor.ActiveInvocations;
import com.nhncorp.lucy.bloc.core.monitor.RequestTrace;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolHandler;

import java.util.Collections;
import java.util.List;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

public final class NSight implements NSightMBean, LegacyMBean {

    private static final String PROTOCOL_NIMM = "nimm";

    private static final String PROTOCOL_HTTP = "http";

    private static final String PROTOCOL_NPC = "npc";

    private final NSightStatistics stat;

    private final ActiveInvocations activeInvocations;
    
    /**
     * Fixed at construction, so handler limits changed later are not reflected here.
     */
    private final int npcMaxThread;

    private final int nimmMaxThread;
    
    private final int httpMaxThread;

    /**
     * Scans the handlers once. A protocol with no handler keeps 0, a handler whose name matches
     * none of the three cases is ignored, and when two handlers share a name the later one in the
     * list wins. For example, handlers npc (max 20) and http (max 50) give npc 20, nimm 0 and http
     * 50.
     */
    public static NSight of(NSightStatistics stat, ActiveInvocations activeInvocations,
            List<ProtocolHandler> protocolHandlers) {

        int npc = 0;
        int nimm = 0;
        int http = 0;

        for (ProtocolHandler handler : protocolHandlers) {
            switch (handler.getProtocolName()) {
                case PROTOCOL_NPC:
                    npc = handler.getMaxWorkerThread();
                    break;
                case PROTOCOL_NIMM:
                    nimm = handler.getMaxWorkerThread();
                    break;
                case PROTOCOL_HTTP:
                    http = handler.getMaxWorkerThread();
                    break;
            }
        }

        return new NSight(stat, activeInvocations, npc, nimm, http);
    }

    private NSight(NSightStatistics stat, ActiveInvocations activeInvocations, 
            int npcMaxThread, int nimmMaxThread, int httpMaxThread) {
        this.stat = stat;
        this.activeInvocations = activeInvocations;
        
        this.npcMaxThread = npcMaxThread;
        this.nimmMaxThread = nimmMaxThread;
        this.httpMaxThread= httpMaxThread;
    }

    /**
     * These getters delegate straight to the shared statistics, so values can change between calls
     * as requests complete.
     */
    @Override
    public long getRequestCount() {
        return stat.getRequestCount();
    }

    @Override
    public long getErrorCount() {
        return stat.getErrorCount();
    }

    @Override
    public long getSlowCount() {
        return stat.getSlowCount();
    }

    @Override
    public long getTotalTime() {
        return stat.getTotalTime();
    }

    @Override
    public long getAvgTime() {
        return stat.getAvgTime();
    }

    @Override
    public long getMinTime() {
        return stat.getMinTime();
    }

    @Override
    public long getMaxTime() {
        return stat.getMaxTime();
    }

    @Override
    public int getNpcActiveThreadCount() {
        // Takes a new snapshot on every call and counts the in-flight requests whose raw protocol
        // is npc, so the figure is requests in progress rather than a thread pool reading. Calling
        // equals on the constant makes a null protocol a non-match instead of an error.
        ActiveInvocations.Snapshot snapshot = activeInvocations.getSnapshot();
        
        int count = 0 ;
        for (RequestTrace trace : snapshot.getAll()) {
            if (PROTOCOL_NPC.equals(trace.getRawRequest().getProtocol())) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getNpcMaxThreadCount() {
        return npcMaxThread;
    }

    @Override
    public int getHttpActiveThreadCount() {
        // Same per-snapshot count as the npc case, matching http.
        ActiveInvocations.Snapshot snapshot = activeInvocations.getSnapshot();
        
        int count = 0 ;
        for (RequestTrace trace : snapshot.getAll()) {
            if (PROTOCOL_HTTP.equals(trace.getRawRequest().getProtocol())) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getHttpMaxThreadCount() {
        return httpMaxThread;
    }

    @Override
    public int getNimmActiveThreadCount() {
        // Same count, matching nimm. The three active counts use separate snapshots, so together
        // they need not describe a single moment.
        ActiveInvocations.Snapshot snapshot = activeInvocations.getSnapshot();
        
        int count = 0 ;
        for (RequestTrace trace : snapshot.getAll()) {
            if (PROTOCOL_NIMM.equals(trace.getRawRequest().getProtocol())) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getNimmMaxThreadCount() {
        return nimmMaxThread;
    }

    @Override
    public List<CompositeData> getRecentRequests() {
        return Collections.emptyList();
    }

    @Override
    public ObjectName getObjectName() throws MalformedObjectNameException {
        return new ObjectName("bloc:type=summary");
    }
    
}
