/*
 * Declares a module's management view: XML and JSON output, resource and procedure names, a
 * procedure tracing switch, URLs, availability, interceptor info, running procedures and a
 * thread's stack trace, plus the inherited stat map.
 */
package com.nhncorp.lucy.bloc.core.monitor.legacy;

import java.net.URL;
import java.util.List;
import java.util.Map;

public interface ModuleAdapterMBean extends SPSMonitorMBean {
    String toXML() throws Exception;
    
    String toJSON() throws Exception;

    List<String> getResourceNames();

    List<String> getProcedureNames(String resourceName);

    void setProcedureTraceable(boolean isTraceable);

    boolean isProcedureTraceable();
    
    List<URL> getURLs();

    boolean isAvailable();

    String getInterceptorInfo();
    
    List<Map<String, Object>> loadRunningProcedureList();
       
    String loadStackTrace(Integer threadId);
}
