/*
 * Declares a procedure's bean: XML and JSON output, request count, summed and slowest times, error
 * log and interceptor info.
 */
package com.nhncorp.lucy.bloc.core.monitor.legacy;

public interface ProcedureAdapterMBean extends SPSMonitorMBean {
    
    String toXML() throws Exception;

    String toJSON() throws Exception;

    long getRequestCount();

    long getRequestTime();

    long getSlowestTime();

    String getErrorLog();

    String getInterceptorInfo();
    
}
