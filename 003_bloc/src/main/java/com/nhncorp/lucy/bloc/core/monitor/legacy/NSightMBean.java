/*
 * Declares the summary bean's attributes: request, error and slow counts, total, average, minimum
 * and maximum times, active and maximum thread counts for npc, http and nimm, and recent requests
 * as open data.
 */
package com.nhncorp.lucy.bloc.core.monitor.legacy;

import java.util.List;

import javax.management.openmbean.CompositeData;

public interface NSightMBean {
    long getRequestCount();
    
    long getErrorCount();

    long getSlowCount();
    
    long getTotalTime();

    long getAvgTime();
    
    long getMinTime();
    
    long getMaxTime();

    int getNpcActiveThreadCount();

    int getNpcMaxThreadCount();

    int getHttpActiveThreadCount();

    int getHttpMaxThreadCount();
    
    int getNimmActiveThreadCount();

    int getNimmMaxThreadCount();
    
    List<CompositeData> getRecentRequests();
}
