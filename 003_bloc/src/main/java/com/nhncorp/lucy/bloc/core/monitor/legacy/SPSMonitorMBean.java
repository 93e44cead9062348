/*
 * Declares a flat map of stat names to string values for monitoring.
 */
package com.nhncorp.lucy.bloc.core.monitor.legacy;

import java.util.Map;

public interface SPSMonitorMBean {
    
    Map<String, String> stat();
    
}
