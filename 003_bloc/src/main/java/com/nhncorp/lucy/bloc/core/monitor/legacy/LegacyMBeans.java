/*
 * Builds and owns the list of legacy adapters and registers them on the platform MBean server.
 * Calls run in order: the constructor adds the container adapter, and initialize appends one
 * adapter per module, resource and procedure plus a final NSight entry. registerMBeans then
 * registers the list and unregisterMBeans removes it. The same list also serves toXML, toJSON and
 * getModuleNames, which look only at the module adapters, in insertion order.
 */
package com.nhncorp.lucy.bloc.core.monitor.legacy;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.conf.MonitoringConfiguration;
import com.nhncorp.lucy.bloc.core.module.ModuleInfo;
import com.nhncorp.lucy.bloc.core.module.ProcedureInfo;
import com.nhncorp.lucy.bloc.core.module.ResourceInfo;
import com.nhncorp.lucy.bloc.core.monitor.ActiveInvocations;
import com.nhncorp.lucy.bloc.core.monitor.BasicMonitor;
import com.nhncorp.lucy.bloc.core.monitor.satistics.ContainerStatistics;
import com.nhncorp.lucy.bloc.core.monitor.satistics.ModuleStatistics;
import com.nhncorp.lucy.bloc.core.monitor.satistics.ProcedureStatistics;
import com.nhncorp.lucy.bloc.core.monitor.satistics.ResourceStatistics;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolHandler;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegacyMBeans {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Insertion order is the registration order and also the order of modules in the XML, JSON and
     * name reports.
     */
    private final List<LegacyMBean> mbeans = new ArrayList<LegacyMBean>();


    public LegacyMBeans(BasicMonitor monitor, MonitoringConfiguration config) {
        // the container itself is always exposed as the first LegacyMBean
        mbeans.add(new ContainerAdapter(monitor, config));
    }

    /**
     * Walks the modules depth first, so each module adapter is followed by its resources and each
     * resource by its procedures. Statistics for each level are looked up by name inside the
     * parent level's statistics. Each call appends to the list rather than replacing it.
     */
    public void initialize(ActiveInvocations activeInvocations, ContainerStatistics statistics, List<ModuleInfo> modules , List<ProtocolHandler> protocolHandlers) {
        for (ModuleInfo module : modules) {
            ModuleStatistics moduleStat = statistics.getModuleStat(module.getModuleName());
            // Every module adapter receives the same ActiveInvocations instance.
            ModuleAdapter mbean = new ModuleAdapter(module, activeInvocations, moduleStat);

            mbeans.add(mbean);

            for (ResourceInfo resourceInfo : module.getResourceInfos()) {
                ResourceStatistics resourceStat = moduleStat.getResourceStat(resourceInfo.getResourceName());
                ResourceAdapter resource = new ResourceAdapter(resourceInfo, resourceStat);
                mbeans.add(resource);

                for (ProcedureInfo procedureInfo : resourceInfo.getProcedureInfos()) {
                    ProcedureStatistics procedureStat = resourceStat.getProcedureStat(procedureInfo.getProcedureName());
                    ProcedureAdapter procedure = new ProcedureAdapter(procedureInfo, procedureStat);
                    mbeans.add(procedure);
                }
            }
        }

        // NSight is added after all module entries, so it is registered last.
        NSight nsight = NSight.of(statistics.getNSightStatistics(), activeInvocations, protocolHandlers);
        mbeans.add(nsight);
    }

    public void registerMBeans() throws BlocException {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();

        try {
            // Stops at the first failure and wraps it in BlocException; adapters registered before
            // that failure stay registered.
            for (LegacyMBean mbean : mbeans) {
                server.registerMBean(mbean, mbean.getObjectName());
            }
        } catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException
            | MalformedObjectNameException e) {
            throw new BlocException("Fail to register mbean", e);
        }
    }

    public void unregisterMBeans() {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();

        for (LegacyMBean mbean : mbeans) {
            // Each unregister is attempted on its own. A failure, for example a name that was
            // never registered, is logged at info level and the loop moves on.
            try {
                server.unregisterMBean(mbean.getObjectName());
            } catch (MBeanRegistrationException | MalformedObjectNameException | InstanceNotFoundException e) {
                logger.info("Fail to unregister mbean", e);
            }
        }

    }
    
    public StringBuilder toXML(StringBuilder builder, int initialDepth) throws Exception {
        for (LegacyMBean legaceyMBean : mbeans) {
            // Only module adapters contribute; the container, resource, procedure and NSight
            // entries are skipped.
            if (legaceyMBean instanceof ModuleAdapter) {
                ModuleAdapter moduleAdapter = (ModuleAdapter) legaceyMBean;
                moduleAdapter.toXML(builder, initialDepth);
            }
        }

        return builder;
    }
    
    public StringBuilder toJSON(StringBuilder builder) throws Exception {
        // The separator is empty before the first module and a comma after it, so modules A and B
        // give A's JSON, a comma, then B's. With no modules nothing is appended.
        String separator = "";
        for (LegacyMBean legaceyMBean : mbeans) {
            if (legaceyMBean instanceof ModuleAdapter) {
                builder.append(separator);
                ModuleAdapter moduleAdapter = (ModuleAdapter) legaceyMBean;
                moduleAdapter.toJSON(builder);
                separator = ",";
            }
        }

        return builder;
    }


    public List<String> getModuleNames() {
        List<String> moduleNames = new ArrayList<String>();
        for (LegacyMBean legaceyMBean : mbeans) {
            if (legaceyMBean instanceof ModuleAdapter) {
                ModuleAdapter moduleAdapter = (ModuleAdapter) legaceyMBean;

                String moduleName = moduleAdapter.getModuleNames();

                moduleNames.add(moduleName);
            }
        }

        return moduleNames;
    }


}
