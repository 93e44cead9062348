/*
 * Defines the JMX management interface that ContainerAdapter exposes. Under standard MBean naming,
 * each get or is method becomes a readable attribute, and a matching set method makes that
 * attribute writable. Methods that follow neither pattern, such as version(), toXML() and
 * toJSON(), become operations. The methods fall into container-wide switches and reports, coarse
 * parameter-display controls, and three groups of per-log flags for access, slow and fail.
 */
package com.nhncorp.lucy.bloc.core.monitor.legacy;

import java.util.List;
import java.util.Map;

public interface ContainerAdapterMBean {
    public void setLogLevel(String level);

    public String getLogLevel();

    public List<String> getModuleNames();

    public String version();

    /**
     * The traceable pair forms one read-write attribute named Traceable; in ContainerAdapter it
     * switches the status log.
     */
    public abstract void setTraceable(boolean isTraceable);

    public abstract boolean isTraceable();

    public abstract void setProcedureTraceable(boolean isProcedureTraceable);

    public abstract boolean isProcedureTraceable();

    /**
     * Exposed as the read-only attribute BLOCErrorCodes, since it has no setter.
     */
    public abstract List<Map<String, String>> getBLOCErrorCodes();

    public abstract Map<String, String> getAccessStatus();

    public abstract void setViewParameter(boolean enable);

    public abstract boolean isViewParameter();

    /**
     * ContainerAdapter accepts NEVER, FAIL, EXCEPTION, SLOW, WARNING or ALWAYS; other strings
     * leave the flags as they are.
     */
    public abstract void setViewParameterWhen(String when);

    /**
     * ContainerAdapter derives this from the flags, so it can differ from the last value written.
     */
    public abstract String getViewParameterWhen();

    public abstract void setViewResult(boolean enable);

    public abstract boolean isViewResult();

    public abstract void setViewRuntime(boolean enable);

    public abstract boolean isViewRuntime();

    public abstract void setViewSignature(boolean enable);

    public abstract boolean isViewSignature();

    public abstract String getStatusLog();

    public abstract String toXML() throws Exception;

    public abstract String toJSON() throws Exception;

    public abstract boolean isDetectAccess();

    public abstract void setDetectAccess(boolean enable);

    public abstract boolean isViewParameterAccess();

    public abstract void setViewParameterAccess(boolean enable);

    public abstract boolean isViewResultAccess();

    public abstract void setViewResultAccess(boolean enable);

    public abstract boolean isViewProcessingEventAccess();

    public abstract void setViewProcessingEventAccess(boolean enable);

    public abstract boolean isViewFailCauseAccess();

    public abstract void setViewFailCauseAccess(boolean enable);

    public abstract boolean isDetectSlow();

    public abstract void setDetectSlow(boolean enable);

    public abstract boolean isViewParameterSlow();

    public abstract void setViewParameterSlow(boolean enable);

    public abstract boolean isViewResultSlow();

    public abstract void setViewResultSlow(boolean enable);

    public abstract boolean isViewProcessingEventSlow();

    public abstract void setViewProcessingEventSlow(boolean enable);

    public abstract boolean isViewFailCauseSlow();

    public abstract void setViewFailCauseSlow(boolean enable);

    public abstract boolean isDetectFail();

    public abstract void setDetectFail(boolean enable);

    public abstract boolean isViewParameterFail();

    public abstract void setViewParameterFail(boolean enable);

    public abstract boolean isViewProcessingEventFail();

    public abstract void setViewProcessingEventFail(boolean enable);

    public abstract boolean isViewFailCauseFail();

    public abstract void setViewFailCauseFail(boolean enable);
}
