/*
 * Exposes container-wide monitoring switches and reports to JMX by reading and writing flags on
 * the shared MonitoringConfiguration and delegating reports to the BasicMonitor. Setters write one
 * or more configuration flags and then call monitor.updateConfiguration(). Skipping that call
 * would leave a flag changed in the configuration without the monitor being told. The coarse
 * parameter controls, setViewParameter and setViewParameterWhen, set the access, fail and slow
 * include-params flags together. The ACCESS, SLOW and FAIL groups each touch one flag, so the two
 * styles overwrite each other's state. Reports such as toXML, toJSON and getStatusLog are built by
 * handing a builder or call to the monitor.
 */
package com.nhncorp.lucy.bloc.core.monitor.legacy;

import com.nhncorp.lucy.bloc.core.conf.MonitoringConfiguration;
import com.nhncorp.lucy.bloc.core.monitor.BasicMonitor;
import com.nhncorp.lucy.bloc.core.processor.ResultCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LegacyMBeans puts this adapter first in its list. Because the class implements
 * ContainerAdapterMBean, standard MBean naming makes that interface its management interface.
 */
public class ContainerAdapter implements
    ContainerAdapterMBean,
    LegacyMBean {
    /**
     * Both references are kept as given, so a flag changed here is seen by every other holder of
     * the same configuration object.
     */
    private final BasicMonitor monitor;
    private final MonitoringConfiguration config;
    /**
     * Holds the parameter mode saved by setViewParameter(false) so that re-enabling can restore
     * it. It stays null until the first disable, and re-enabling before then uses ALWAYS.
     */
    private String viewParameterOption;

    public ContainerAdapter(BasicMonitor monitor, MonitoringConfiguration config) {
        this.monitor = monitor;
        this.config = config;
    }

    @Override
    public ObjectName getObjectName() throws MalformedObjectNameException {
        // The name is constant, so registering a second ContainerAdapter on the same MBean server
        // is rejected with InstanceAlreadyExistsException.
        return new ObjectName("bloc:type=container,name=bloc,path=/");
    }

    @Override
    public void setLogLevel(String level) {

    }


    @Override
    public String version() {
        return "4.0.4";
    }

    @Override
    public void setTraceable(boolean isTraceable) {
        // Traceable maps onto the status-log switch, and isTraceable reads the same flag back.
        config.setStatusLogEnable(isTraceable);
        monitor.updateConfiguration();
    }



    @Override
    public boolean isTraceable() {
        return config.isStatusLogEnable();
    }

    @Override
    public void setProcedureTraceable(boolean isProcedureTraceable) {
    }

    @Override
    public boolean isProcedureTraceable() {
        // setProcedureTraceable ignores its argument and this getter is fixed at false. The
        // per-module flag lives in ModuleAdapter.
        return false;
    }


    @Override
    public void setDetectSlow(boolean enable) {
        config.setSlowLogEanble(enable);
        monitor.updateConfiguration();
    }


    @Override
    public boolean isDetectSlow() {
        return config.isSlowLogEnable();
    }


    @Override
    public void setViewParameter(boolean enable) {
        // Enabling restores the mode saved by the last disable, or ALWAYS when nothing was saved.
        // It does this only when no include-params flag is on; otherwise nothing changes and
        // updateConfiguration is not called.
        if (enable) {
            if (!isViewParameter()) {
                setViewParameterWhen(viewParameterOption != null ? viewParameterOption : "ALWAYS");
            }
        } else {
            // The mode is captured before the flags are cleared, because getViewParameterWhen
            // derives it from those flags. Example: with access off and slow and fail on, WARNING
            // is saved, and a later setViewParameter(true) turns slow and fail on again. If all
            // three were already off, FAIL is saved, since that is what the getter reports for
            // that state.
            viewParameterOption = getViewParameterWhen();
            config.setAccessLogIncludeParams(false);
            config.setFailLogIncludeParams(false);
            config.setSlowLogIncludeParams(false);

            monitor.updateConfiguration();
        }
    }


    @Override
    public boolean isViewParameter() {
        // Returns true when any of the three include-params flags is on, so a single per-group
        // call such as setViewParameterFail(true) is enough.
        return config.doesAccessLogIncludeParams() || config.doesSlowLogIncludeParams() ||
            config.doesFailLogIncludeParams();
    }


    @Override
    public void setViewParameterWhen(String when) {
        // A null argument throws NullPointerException from the string switch. A string that
        // matches no case leaves the flags unchanged, but updateConfiguration is still called.
        switch (when) {
            case "NEVER":
                config.setAccessLogIncludeParams(false);
                config.setFailLogIncludeParams(false);
                config.setSlowLogIncludeParams(false);
                break;

            // EXCEPTION and FAIL behave the same: only the fail log gets parameters.
            case "EXCEPTION":
            case "FAIL":
                config.setAccessLogIncludeParams(false);
                config.setFailLogIncludeParams(true);
                config.setSlowLogIncludeParams(false);

                break;

            case "SLOW":
                config.setAccessLogIncludeParams(false);
                config.setFailLogIncludeParams(false);
                config.setSlowLogIncludeParams(true);

                break;

            case "WARNING":
                config.setAccessLogIncludeParams(false);
                config.setFailLogIncludeParams(true);
                config.setSlowLogIncludeParams(true);
                break;

            case "ALWAYS":
                config.setAccessLogIncludeParams(true);
                config.setFailLogIncludeParams(true);
                config.setSlowLogIncludeParams(true);
                break;

            default:
                break;
        }

        monitor.updateConfiguration();
    }


    @Override
    public String getViewParameterWhen() {
        // Derives a mode name from the current flags, checking access first; the mode is not
        // stored anywhere. Any state with access on reports ALWAYS even when slow or fail are off.
        // Slow plus fail reports WARNING, slow alone reports SLOW, and every other state,
        // including all three off, reports FAIL. So NEVER written through setViewParameterWhen
        // reads back as FAIL.
        if (config.doesAccessLogIncludeParams()) {
            return "ALWAYS";
        }

        if (config.doesSlowLogIncludeParams()) {
            if (config.doesFailLogIncludeParams()) {
                return "WARNING";
            }

            return "SLOW";
        }

        return "FAIL";
    }


    @Override
    public void setViewResult(boolean enable) {
        // Writes the same access-log include-result flag as setViewResultAccess, so the two
        // attributes always agree.
        config.setAccessLogIncludeResult(enable);
        monitor.updateConfiguration();
    }


    @Override
    public boolean isViewResult() {
        return config.doesAccessLogIncludeResult();
    }

    /**
     * setViewRuntime and setViewSignature ignore their arguments, and their getters return fixed
     * values: true for runtime, false for signature.
     */
    @Override
    public void setViewRuntime(boolean enable) {
    }

    @Override
    public boolean isViewRuntime() {
        return true;
    }

    @Override
    public void setViewSignature(boolean enable) {
    }

    @Override
    public boolean isViewSignature() {
        return false;
    }

    @Override
    public String getStatusLog() {
        return monitor.getStatusLog();
    }


    @Override
    public String toXML() throws Exception {
        // Depth 2 matches the two enclosing elements opened here, <bloc> and <modules>.
        int initialDepth = 2;
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append('\n');
        builder.append("<bloc version=\"").append(version()).append('"').append('>').append('\n');
        builder.append('\t').append("<modules>").append('\n');

        // The monitor appends its content between <modules> and </modules> into the same builder,
        // so the order of these appends is the order of the document.
        monitor.toXML(builder, initialDepth);

        builder.append('\t').append("</modules>").append('\n');
        builder.append("</bloc>");
        return builder.toString();
    }

    @Override
    public String toJSON() throws Exception {

        StringBuilder builder = new StringBuilder();
        builder.append("{");
        // The result has the form {"mdlList":[...],"version":"..."}.
        builder.append("\"mdlList\"").append(":").append("[");

        // The monitor writes the array's elements straight into this builder between the brackets,
        // so any separators between elements must come from it.
        monitor.toJSON(builder);

        builder.append("]").append(",");
        builder.append("\"version\"").append(":").append('"').append(version()).append('"');

        builder.append("}");


        return builder.toString();
    }

    @Override
    public List<String> getModuleNames() {
        return monitor.getModuleNames();
    }

    @Override
    public List<Map<String, String>> getBLOCErrorCodes() {
        // values() returns the constants in declaration order, so the list has one map per
        // constant in that order. For example, a constant whose getCode() is 100 gives code
        // "E_BLOC_100", with its toString() as the description.
        ResultCode[] codes = ResultCode.values();
        List<Map<String, String>> result = new ArrayList<>();
        for (int i = 0; i < codes.length; i++) {
            Map<String, String> entry = new HashMap<>();
            entry.put("code", "E_BLOC_" + codes[i].getCode());
            entry.put("description", codes[i].toString());

            result.add(entry);
        }

        return result;
    }

    @Override
    public String getLogLevel() {
        // Reports the finest level enabled on the logger named ROOT, testing from TRACE upward. If
        // none of the five levels is enabled, the initial INFO is returned.
        String level = "INFO";
        Logger logger = LoggerFactory.getLogger("ROOT");

        if (logger.isTraceEnabled()) {
            level = "TRACE";
        } else if (logger.isDebugEnabled()) {
            level = "DEBUG";
        } else if (logger.isInfoEnabled()) {
            level = "INFO";
        } else if (logger.isWarnEnabled()) {
            level = "WARN";
        } else if (logger.isErrorEnabled()) {
            level = "ERROR";
        }

        return level;
    }

    @Override
    public Map<String, String> getAccessStatus() {
        return monitor.getAccessStatus();
    }

    //=====================================================//
    //====================           ======================//
    //====================  ACCESS  ======================//
    //====================           ======================//
    //=====================================================//
    @Override
    public boolean isDetectAccess() {
        return config.isAccessLogEnable();
    }

    @Override
    public void setDetectAccess(boolean enable) {
        // Like each per-group setter below, this writes one flag and then calls
        // updateConfiguration.
        config.setAccessLogEnable(enable);
        monitor.updateConfiguration();
    }


    @Override
    public boolean isViewParameterAccess() {
        return config.doesAccessLogIncludeParams();
    }

    @Override
    public void setViewParameterAccess(boolean enable) {
        // This flag also feeds isViewParameter and getViewParameterWhen; turning it on makes the
        // latter report ALWAYS.
        config.setAccessLogIncludeParams(enable);
        monitor.updateConfiguration();
    }

    @Override
    public boolean isViewResultAccess() {
        return config.doesAccessLogIncludeResult();
    }

    @Override
    public void setViewResultAccess(boolean enable) {
        config.setAccessLogIncludeResult(enable);
        monitor.updateConfiguration();
    }

    @Override
    public boolean isViewProcessingEventAccess() {
        return config.doesAccessLogIncludeProcessingEvent();
    }

    @Override
    public void setViewProcessingEventAccess(boolean enable) {
        config.setAccessLogIncludeProcessingEvent(enable);
        monitor.updateConfiguration();
    }

    @Override
    public boolean isViewFailCauseAccess() {
        return config.doesAccessLogIncludeFailCause();
    }


    @Override
    public void setViewFailCauseAccess(boolean enable) {
        config.setAccessLogIncludeFailCause(enable);
        monitor.updateConfiguration();
    }

    //=====================================================//
    //====================           ======================//
    //====================  SLOW    ======================//
    //====================           ======================//
    //=====================================================//
    @Override
    public boolean isViewParameterSlow() {
        return config.doesSlowLogIncludeParams();
    }

    @Override
    public void setViewParameterSlow(boolean enable) {
        // With access params off, this flag decides whether getViewParameterWhen reports SLOW or
        // WARNING rather than FAIL.
        config.setSlowLogIncludeParams(enable);
        monitor.updateConfiguration();
    }

    @Override
    public boolean isViewResultSlow() {
        return config.doesSlowLogIncludeResult();
    }

    @Override
    public void setViewResultSlow(boolean enable) {
        config.setSlowLogIncludeResult(enable);
        monitor.updateConfiguration();
    }

    @Override
    public boolean isViewProcessingEventSlow() {
        return config.doesSlowLogIncludeProcessingEvent();
    }

    @Override
    public void setViewProcessingEventSlow(boolean enable) {
        config.setSlowLogIncludeProcessingEvent(enable);
        monitor.updateConfiguration();
    }

    @Override
    public boolean isViewFailCauseSlow() {
        return config.doesSlowLogIncludeFailCause();
    }

    @Override
    public void setViewFailCauseSlow(boolean enable) {
        config.setSlowLogIncludeFailCause(enable);
        monitor.updateConfiguration();
    }

    //=====================================================//
    //====================           ======================//
    //====================  FAIL    ======================//
    //====================           ======================//
    //=====================================================//

    @Override
    public boolean isDetectFail() {
        return config.isFailLogEnable();
    }


    @Override
    public void setDetectFail(boolean enable) {
        config.setFailLogEnable(enable);
        monitor.updateConfiguration();
    }

    @Override
    public boolean isViewParameterFail() {
        return config.doesFailLogIncludeParams();
    }

    @Override
    public void setViewParameterFail(boolean enable) {
        // With access and slow params off, getViewParameterWhen reads FAIL whether this flag is on
        // or off.
        config.setFailLogIncludeParams(enable);
        monitor.updateConfiguration();
    }


    @Override
    public boolean isViewProcessingEventFail() {
        return config.doesFailLogIncludeProcessingEvent();
    }

    @Override
    public void setViewProcessingEventFail(boolean enable) {
        config.setFailLogIncludeProcessingEvent(enable);
        monitor.updateConfiguration();
    }


    @Override
    public boolean isViewFailCauseFail() {
        return config.doesFailLogIncludeFailCause();
    }

    @Override
    public void setViewFailCauseFail(boolean enable) {
        config.setFailLogIncludeFailCause(enable);
        monitor.updateConfiguration();
    }
}
