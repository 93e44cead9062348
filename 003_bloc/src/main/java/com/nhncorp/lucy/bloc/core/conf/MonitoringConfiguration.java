/*
 * Provides typed getters and setters over one shared Configuration for health checks, status
 * logging, access, fail and slow request logging, and statistics periods. Getters read the raw
 * string on every call, so a change made through a setter or directly on the shared Configuration
 * is seen at once. Setters store "true" or "false", which the boolean getters read back. Missing
 * or unparsable values give each getter's default: logging off, health check on, a slow threshold
 * of 5000, a status period of 5, and logger names equal to the writer class names.
 */
package com.nhncorp.lucy.bloc.core.conf;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.monitor.AccessLogWriter;
import com.nhncorp.lucy.bloc.core.monitor.StatusLogWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MonitoringConfiguration {
    public static final String HEALTHCHECK_ENABLE = "bloc.healthCheck.enable";
    public static final String HEALTHCHECK_PATH = "bloc.healthCheck.path";
    
	public static final String STATUS_LOGGER = "bloc.log.status.logger";
    public static final String STATUS_LOG_ENABLE     = "bloc.log.status.enable";
    public static final String STATUS_LOG_PERIOD = "bloc.log.status.period";
    public static final String STATUS_LOG_INCLUDE_SYSTEM = "bloc.log.status.include.system";
    public static final String STATUS_LOG_INCLUDE_ACTIVE_REQUESTS = "bloc.log.status.include.activeRequests";
    public static final String STATUS_LOG_INCLUDE_LONG_RUNNING_REQUEST_DETAILS = "bloc.log.status.include.longRunningRequestDetails";
    
	public static final String ACCESS_LOGGER = "bloc.log.access.logger";
    public static final String FAIL_LOG_ENABLE        = "bloc.log.fail.enable";
    public static final String FAIL_LOG_INCLUDE_PARAMS          = "bloc.log.fail.params";
    public static final String FAIL_LOG_INCLUDE_PROCESSING_EVENT = "bloc.log.fail.processingEvent";
    public static final String FAIL_LOG_INCLUDE_FAIL_CAUSE      = "bloc.log.fail.failCause";
    
    public static final String SLOW_LOG_ENABLE    = "bloc.log.slow.enable";
    public static final String SLOW_LOG_THRESHOLD = "bloc.log.slow.threshold";
    public static final String SLOW_LOG_SIGNIFICNACE_LEVEL = "bloc.log.slow.significnaceLevel";  
	public static final String SLOW_LOG_INCLUDE_PARAMS = "bloc.log.slow.params";
	public static final String SLOW_LOG_INCLUDE_RESULT = "bloc.log.slow.result";
	public static final String SLOW_LOG_INCLUDE_PROCESSING_EVENT = "bloc.log.slow.processingEvent";
    public static final String SLOW_LOG_INCLUDE_FAIL_CAUSE = "bloc.log.slow.failCause";

    public static final String ACCESS_LOG_ENABLE = "bloc.log.access.enable";
	public static final String ACCESS_LOG_INCLUDE_PARAMS = "bloc.log.access.params";
	public static final String ACCESS_LOG_INCLUDE_RESULT = "bloc.log.access.result";
	public static final String ACCESS_LOG_INCLUDE_PROCESSING_EVENT = "bloc.log.access.processingEvent";
	public static final String ACCESS_LOG_INCLUDE_FAIL_CAUSE = "bloc.log.access.failCause";

    public static final String STATISTICS_PERIODS = "bloc.statistics.periods";

    private final Configuration raw;

    /**
     * Keeps no copy of any setting; every call reads or writes the Configuration passed here.
     */
    public MonitoringConfiguration(Configuration raw) {
        this.raw = raw;
    }

    /**
     * Without a configured name, the fully qualified class name of AccessLogWriter is returned.
     */
    public String getAccessLogLoggerName() { return raw.get(ACCESS_LOGGER, AccessLogWriter.class.getName()); }
    
    public boolean isAccessLogEnable() { return raw.getBoolean(ACCESS_LOG_ENABLE, false); }
	/**
	 * Setters go through Configuration.set(name, value), so the stored text also passes
	 * placeholder expansion, which leaves "true" and "false" unchanged.
	 */
	public void setAccessLogEnable(boolean include) { raw.set(ACCESS_LOG_ENABLE, String.valueOf(include)); }
    public boolean doesAccessLogIncludeParams() { return raw.getBoolean(ACCESS_LOG_INCLUDE_PARAMS, false); }
	public void setAccessLogIncludeParams(boolean include) { raw.set(ACCESS_LOG_INCLUDE_PARAMS, String.valueOf(include)); }
	public boolean doesAccessLogIncludeResult() { return raw.getBoolean(ACCESS_LOG_INCLUDE_RESULT, false); }
	public void setAccessLogIncludeResult(boolean include) { raw.set(ACCESS_LOG_INCLUDE_RESULT, String.valueOf(include)); }
	public boolean doesAccessLogIncludeProcessingEvent() { return raw.getBoolean(ACCESS_LOG_INCLUDE_PROCESSING_EVENT, false); }
	public void setAccessLogIncludeProcessingEvent(boolean include) { raw.set(ACCESS_LOG_INCLUDE_PROCESSING_EVENT, String.valueOf(include)); }
    public boolean doesAccessLogIncludeFailCause() { return raw.getBoolean(ACCESS_LOG_INCLUDE_FAIL_CAUSE, false); }
	public void setAccessLogIncludeFailCause(boolean include) { raw.set(ACCESS_LOG_INCLUDE_FAIL_CAUSE, String.valueOf(include)); }

    public boolean isSlowLogEnable() { return raw.getBoolean(SLOW_LOG_ENABLE, false); }
	public void setSlowLogEanble(boolean enable) { raw.set(SLOW_LOG_ENABLE, String.valueOf(enable)); }
    public boolean doesSlowLogIncludeParams() { return raw.getBoolean(SLOW_LOG_INCLUDE_PARAMS, false); }
	public void setSlowLogIncludeParams(boolean include) { raw.set(SLOW_LOG_INCLUDE_PARAMS, String.valueOf(include)); }
    public boolean doesSlowLogIncludeResult() { return raw.getBoolean(SLOW_LOG_INCLUDE_RESULT, false); }
	public void setSlowLogIncludeResult(boolean include) { raw.set(SLOW_LOG_INCLUDE_RESULT, String.valueOf(include)); }
    public boolean doesSlowLogIncludeProcessingEvent() { return raw.getBoolean(SLOW_LOG_INCLUDE_PROCESSING_EVENT, false); }
	public void setSlowLogIncludeProcessingEvent(boolean include) { raw.set(SLOW_LOG_INCLUDE_PROCESSING_EVENT, String.valueOf(include)); }
    public boolean doesSlowLogIncludeFailCause() { return raw.getBoolean(SLOW_LOG_INCLUDE_FAIL_CAUSE, false); }
    public void setSlowLogIncludeFailCause(boolean include) { raw.set(SLOW_LOG_INCLUDE_FAIL_CAUSE, String.valueOf(include)); }

    
    /**
     * Missing or unparsable values give 0.0 here, and 5000 for the threshold below.
     */
    public double getSlowSignificanceLevel() { return raw.getDouble(SLOW_LOG_SIGNIFICNACE_LEVEL, 0.0); }
    public long getSlowThreshold() { return raw.getLong(SLOW_LOG_THRESHOLD, 5000); }

    public boolean isFailLogEnable() { return raw.getBoolean(FAIL_LOG_ENABLE, false); }
	public void setFailLogEnable(boolean include) { raw.set(FAIL_LOG_ENABLE, String.valueOf(include)); }
    public boolean doesFailLogIncludeParams() { return raw.getBoolean(FAIL_LOG_INCLUDE_PARAMS, false); }
	public void setFailLogIncludeParams(boolean include) { raw.set(FAIL_LOG_INCLUDE_PARAMS, String.valueOf(include)); }
    public boolean doesFailLogIncludeProcessingEvent() { return raw.getBoolean(FAIL_LOG_INCLUDE_PROCESSING_EVENT, false); }
	public void setFailLogIncludeProcessingEvent(boolean include) { raw.set(FAIL_LOG_INCLUDE_PROCESSING_EVENT, String.valueOf(include)); }
    public boolean doesFailLogIncludeFailCause() { return raw.getBoolean(FAIL_LOG_INCLUDE_FAIL_CAUSE, false); }
	public void setFailLogIncludeFailCause(boolean include) { raw.set(FAIL_LOG_INCLUDE_FAIL_CAUSE, String.valueOf(include)); }

    /**
     * Defaults to 5 when the key is missing or not an integer.
     */
    public int getStatusLogPeriod() { return raw.getInt(STATUS_LOG_PERIOD, 5); }

    public boolean isStatusLogEnable() { return raw.getBoolean(STATUS_LOG_ENABLE, false); }
    public void setStatusLogEnable(boolean enable) { raw.set(STATUS_LOG_ENABLE, String.valueOf(enable)); }
    public boolean doesStatusLogIncludeSystem() { return raw.getBoolean(STATUS_LOG_INCLUDE_SYSTEM, false); }
    /**
     * Without a configured name, the fully qualified class name of StatusLogWriter is returned.
     */
    public String getStatusLoggerName() { return raw.get(STATUS_LOGGER, StatusLogWriter.class.getName()); }
    public boolean doesStatusLogIncludeActivesRequest() { return raw.getBoolean(STATUS_LOG_INCLUDE_ACTIVE_REQUESTS, false); }
    
    public boolean doesStatusLogIncludeLongRunningRequestDetails() {
        return raw.getBoolean(STATUS_LOG_INCLUDE_LONG_RUNNING_REQUEST_DETAILS, false);
    }

    /**
     * Parses every comma-separated token, so "60, 300" gives {60, 300} and a missing key gives an
     * empty array. Any non-integer token, as in "60,x", throws BlocException quoting the whole raw
     * value instead of falling back to a default.
     */
    public int[] getStatisticsPeriods() {
        List<String> tokens = raw.getList(STATISTICS_PERIODS, ",");

        int[] periods = new int[tokens.size()];
        int i = 0;
        for (String token : tokens) {
            try {
                periods[i++] = Integer.parseInt(token);
            } catch (NumberFormatException e) {
                throw new BlocException("Invalid configuration value. " + STATISTICS_PERIODS + ": " + raw.get(STATISTICS_PERIODS));
            }
        }

        return periods;
    }
    

    /**
     * Unlike the logging switches, health checks are on unless the key is set to false.
     */
    public boolean isHealthCheckEnabled() {
        return raw.getBoolean(HEALTHCHECK_ENABLE, true);
    }

    /**
     * With no path configured, the single path "healthCheck" is used. Otherwise one leading '/' is
     * removed from each entry, so "/ping, status" gives ping and status.
     */
    public List<String> getHealthCheckPaths() {
        List<String> paths = raw.getList(HEALTHCHECK_PATH, ",");
        if (paths.isEmpty()) {
            // Arrays.asList returns a fixed-size list, so callers cannot add to this default
            // result.
            return Arrays.asList("healthCheck");
        } else {
            List<String> removeRoot = new ArrayList<>(paths.size());
            for (String path : paths) {
                removeRoot.add(path.startsWith("/") ? path.substring(1) : path);
            }
            return removeRoot;
        }
    }

}
