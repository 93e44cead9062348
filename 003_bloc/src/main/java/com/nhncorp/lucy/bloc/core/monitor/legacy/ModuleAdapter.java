/*
 * Exposes one module to JMX, reading from the ModuleInfo and ModuleStatistics it was built with.
 * It provides the object name, request and failure counters, resource and procedure names,
 * class-loader URLs, interceptor details and XML/JSON descriptions. A volatile procedureTracable
 * flag, off by default and set through setProcedureTraceable, gates loadRunningProcedureList and
 * loadStackTrace, which read the shared ActiveInvocations and return empty results until the flag
 * is on. LegacyMBeans uses the builder-taking toXML and toJSON overloads and getModuleNames to
 * merge modules into its reports.
 */
package com.nhncorp.lucy.bloc.core.monitor.legacy;

import com.nhncorp.lucy.bloc.core.clazz.SandBoxClassLoader;
import com.nhncorp.lucy.bloc.core.module.ModuleInfo;
import com.nhncorp.lucy.bloc.core.module.ProcedureInfo;
import com.nhncorp.lucy.bloc.core.module.ResourceInfo;
import com.nhncorp.lucy.bloc.core.monitor.ActiveInvocations;
import com.nhncorp.lucy.bloc.core.monitor.RequestTrace;
import com.nhncorp.lucy.bloc.core.monitor.satistics.ModuleStatistics;
import com.nhncorp.lucy.bloc.core.monitor.satistics.StatisticsData;
import com.nhncorp.lucy.bloc.core.monitor.satistics.UnitStatistics;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class ModuleAdapter implements ModuleAdapterMBean, LegacyMBean {
    private final ModuleInfo module;
    private final ActiveInvocations activeInvocations;
    private final ModuleStatistics stat;
    /**
     * Volatile so that a value set by one JMX call is seen by calls on other threads without
     * locking.
     */
    private volatile boolean procedureTracable = false;

    public ModuleAdapter(ModuleInfo module, ActiveInvocations activeInvocations, ModuleStatistics stat) {
        this.module = module;
        this.activeInvocations = activeInvocations;
        this.stat = stat;
    }


    @Override
    public ObjectName getObjectName() throws MalformedObjectNameException {

        // The module name goes into two key values unquoted. A name containing a comma, equals
        // sign, colon or similar reserved character makes ObjectName throw
        // MalformedObjectNameException.
        return new ObjectName("bloc:type=module,name=" + module.getModuleName() + ",location=/" + module.getModuleName() +
            ",monitor=SPS");
    }


    @Override
    public Map<String, String> stat() {
        Map<String,String> result = new HashMap<String,String>();
        String moduleName = module.getModuleName();
        StatisticsData overall = stat.getStatistics().getTotalStats().getOverall();
        // Keys follow BLOC#<metric>#<module>#A; for module foo the counters land under
        // BLOC#ReqCount#foo#A and BLOC#ReqTime#foo#A.
        result.put("BLOC#ReqCount#"+moduleName+"#A", String.valueOf(overall.getCount()));
        result.put("BLOC#ReqTime#"+moduleName+"#A", String.valueOf(overall.getSum()));
        Map<Integer, UnitStatistics> failOverall = stat.getStatistics().getFailStatMap();
        // Adds one entry per failure code in the map. For example, code 500 with an overall count
        // of 3 in module foo adds BLOC#E_BLOC_500#foo#A = "3".
        for(Map.Entry<Integer,UnitStatistics> entry:failOverall.entrySet()) {
            result.put("BLOC#E_BLOC_"+entry.getKey().toString().trim()+"#"+moduleName+"#A",String.valueOf(entry.getValue().getOverall().getCount()));
        }
        return result;
    }

    @Override
    public List<String> getResourceNames() {

        List<String> names = new ArrayList<String>();

        for (ResourceInfo resource : module.getResourceInfos()) {
            names.add(resource.getResourceName());
        }

        return names;
    }

    @Override
    public List<String> getProcedureNames(String name) {
        // Returns the procedures of the first resource whose name equals the argument; an unknown
        // name gives an empty immutable list.
        for (ResourceInfo resource : module.getResourceInfos()) {
            if (resource.getResourceName().equals(name)) {
                List<String> names = new ArrayList<String>();
                for (ProcedureInfo procedure : resource.getProcedureInfos()) {
                    names.add(procedure.getProcedureName());
                }

                return names;
            }
        }

        return Collections.emptyList();
    }

    @Override
    public void setProcedureTraceable(boolean procedureTraceable) {
        this.procedureTracable = procedureTraceable;
    }

    @Override
    public boolean isProcedureTraceable() {
        return this.procedureTracable;

    }


    @Override
    public List<URL> getURLs() {

        // Returns null both when there is no class loader and when it is not a SandBoxClassLoader.
        // Otherwise it returns a fixed-size list backed by the loader's URL array.
        if (module.getClassLoader() != null) {
            ClassLoader cl = module.getClassLoader();

            if (cl instanceof SandBoxClassLoader) {
                SandBoxClassLoader scl = (SandBoxClassLoader) cl;

                return Arrays.asList(scl.getURLs());
            } else {
                return null;
            }
        }

        return null;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String getInterceptorInfo() {
        // The configuration's interceptor stacks are checked first, so getInterceptorInfo is
        // called only once they exist; until then a fixed message is returned.
        if (module.getConfig().getInterceptorStacks() == null) {
            return "Interceptor info is not initialized.";
        }
        return module.getInterceptorInfo().toString();
    }


    @Override
    public List<Map<String, Object>> loadRunningProcedureList() {

        if (!procedureTracable) {
            return Collections.emptyList();
        }


        // The snapshot comes from the ActiveInvocations instance that LegacyMBeans hands to every
        // module adapter. It is not filtered by module, so each entry the snapshot returns is
        // listed.
        List<RequestTrace> invocations = activeInvocations.getSnapshot().getAll();
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(invocations.size());


        // Read once, so every entry's runTime is measured against the same instant.
        long now = System.currentTimeMillis();



        for (RequestTrace invocation : invocations) {

            Map<String, Object> runningProcedureInfo = new HashMap<String, Object>();
            runningProcedureInfo.put("uri", invocation.getProcedureInfo().getPath().toString());
            runningProcedureInfo.put("startTime", invocation.getStartTime());
            // runTime is now minus startTime; for example, a start of 1000 and a now of 1250 give
            // 250.
            runningProcedureInfo.put("runTime", now - invocation.getStartTime());
            runningProcedureInfo.put("executionId", invocation.getId());


            ArrayList<String> list = new ArrayList<String>();
            for (Object object : invocation.getRawRequest().getArguments()) {
                // A null argument is listed as "null".
                list.add(String.valueOf(object));
            }

            // List.toString renders the arguments as, for example, [a, null, 3].
            runningProcedureInfo.put("params", list.toString());

            result.add(runningProcedureInfo);
        }
        return result;
    }

    @Override
    public String loadStackTrace(Integer invocationTraceId) {

        if (!procedureTracable) {
            return "";
        }


        List<RequestTrace> invocations = activeInvocations.getSnapshot().getAll();
        for (RequestTrace invocation : invocations) {
            // The id is unboxed, so a null id throws NullPointerException once tracing is on. The
            // first invocation with that id has its thread dump rendered by Arrays.deepToString,
            // and no match yields an empty string.
            if (invocationTraceId.intValue() == invocation.getId()) {
                return Arrays.deepToString(invocation.getThreadDump());
            }
        }

        return "";
    }


    @Override
    public String toXML() throws Exception {
        // The module's XML follows the declaration at depth 0, as the top level of its own
        // document.
        int initialDepth = 0;
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append('\n');

        module.toXML(builder, initialDepth);

        return builder.toString();

    }

    @Override
    public String toJSON() throws Exception {
        StringBuilder builder = new StringBuilder();

        module.toJSON(builder);

        return builder.toString();
    }
    
    /**
     * Appends into a caller's builder without an XML declaration, so LegacyMBeans can place
     * several modules in one report.
     */
    public StringBuilder toXML(StringBuilder builder, int initialDepth) throws Exception {
        return module.toXML(builder, initialDepth);
    }
    
    public StringBuilder toJSON(StringBuilder builder) throws Exception {
        return module.toJSON(builder);
    }

    /**
     * Returns this module's single name; LegacyMBeans.getModuleNames collects one name per
     * adapter.
     */
    public String getModuleNames() {
        return module.getModuleName();
    }

}
