/*
 * Supplies the request counts and timing figures that the summary bean reports.
 */
package com.nhncorp.lucy.bloc.core.monitor.legacy;

public interface NSightStatistics {

    long getRequestCount();
    
    long getErrorCount();

    long getSlowCount();
    
    long getTotalTime();

    long getAvgTime();
    
    long getMinTime();
    
    long getMaxTime();

    
}
