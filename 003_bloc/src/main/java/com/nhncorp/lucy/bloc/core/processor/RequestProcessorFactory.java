/*
 * Builds the path-to-Invoker table for a ContainerRequestProcessor. build works in a fixed order.
 * First, every procedure of every module is registered under its full path. Next, health-check
 * paths are added unless already taken. Then, when enabled, the default resource's procedures are
 * also registered under their bare names, pointing to the invoker stored under the full path.
 * invokerMap and healthCheckProcedures are filled as side effects, so a second build would
 * generate new invokers and add the health-check procedures again.
 */
package com.nhncorp.lucy.bloc.core.processor;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.conf.ContainerConfiguration;
import com.nhncorp.lucy.bloc.core.conf.MonitoringConfiguration;
import com.nhncorp.lucy.bloc.core.module.ModuleInfo;
import com.nhncorp.lucy.bloc.core.module.ProcedureInfo;
import com.nhncorp.lucy.bloc.core.module.ResourceInfo;
import com.nhncorp.lucy.bloc.core.module.ServicePath;
import com.nhncorp.lucy.bloc.core.monitor.Monitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestProcessorFactory {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final Monitor monitor;
    private final MonitoringConfiguration monitorConfig;
    private final ContainerConfiguration containerConfig;
    private final Collection<ModuleInfo> modules;
    /**
     * Keys are full procedure paths, health-check paths and, when enabled, bare procedure names of
     * the default resource.
     */
    private final Map<String, Invoker> invokerMap = new HashMap<String, Invoker>();
    /**
     * Filled while modules are processed; the HealthCheckInvoker is created afterwards with this
     * same list.
     */
    private final List<ProcedureInvoker> healthCheckProcedures = new ArrayList<ProcedureInvoker>();

    public RequestProcessorFactory(final Monitor monitor,
                                   final Collection<ModuleInfo> modules,
                                   final ContainerConfiguration containerConfig) {
        this.monitor = monitor;
        this.modules = modules;
        this.containerConfig = containerConfig;
        this.monitorConfig = containerConfig.getMonitoringConfiguration();
    }

    public ContainerRequestProcessor build() {
        for (ModuleInfo module : modules) {
            processModule(module);
        }

        // If two modules share a name, the later one replaces the earlier in this map.
        Map<String, ModuleInfo> moduleMap = new HashMap<String, ModuleInfo>();
        for (ModuleInfo module : modules) {
            moduleMap.put(module.getModuleName(), module);
        }

        if (monitorConfig.isHealthCheckEnabled()) {
            // Runs before processDefaultPath, so a health-check path is skipped if a procedure
            // path already uses it, yet a bare default-resource procedure name can still overwrite
            // it.
            processHealthCheck();
        }
        if (containerConfig.isDefaultResourcePathEnabled()) {
            processDefaultPath();
        }

        return new ContainerRequestProcessor(invokerMap, moduleMap, monitor);
    }

    private void processDefaultPath() {
        ServicePath path = getDefaultServicePath(containerConfig.getDefaultResourcePath());
        for (ModuleInfo module : modules) {
            if (module.getModuleName().equals(path.getModuleName())) {
                for (ResourceInfo resource : module.getResourceInfos()) {
                    if (resource.getResourceName().equals(path.getResourceName())) {
                        for (ProcedureInfo procedure : resource.getProcedureInfos()) {
                            // Looks up the invoker already stored under the full path; an existing
                            // key equal to the bare name is replaced.
                            invokerMap.put(procedure.getPath().getProcedureName(),
                                    invokerMap.get(procedure.getPath().toString()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: "/mod/res" sets from to 1 and to to 4, giving module "mod", then finds no further
     * '/' and gives resource "res". "mod/res/proc" also gives "res" and drops the rest. "mod" with
     * no '/' throws IllegalArgumentException, and an empty string fails at charAt(0).
     */
    private ServicePath getDefaultServicePath(String path) {
        int from = path.charAt(0) == '/' ? 1 : 0;

        int to = path.indexOf('/', from);
        if (to == -1) {
            throw new IllegalArgumentException("Malformed path: " + path);
        }
        String moduleName = path.substring(from, to);

        from = to + 1;
        to = path.indexOf('/', from);
        String resourceName = "";
        if (to == -1) {
            resourceName = path.substring(from).trim();
        } else {
            resourceName = path.substring(from, to);
        }

        return ServicePath.ofResource(moduleName, resourceName);
    }

    private void processHealthCheck() {
        HealthCheckInvoker healthCheckInvoker = new HealthCheckInvoker(monitor,
                healthCheckProcedures);
        // A path already in invokerMap keeps its procedure invoker; the health check is only
        // logged and skipped.
        for (String healthCheckPath : monitorConfig.getHealthCheckPaths()) {
            if (invokerMap.containsKey(healthCheckPath)) {
                logger.warn("Health check path {} is already in use. Pass this path",
                            healthCheckPath);
                continue;
            } else {
                invokerMap.put(healthCheckPath, healthCheckInvoker);
            }
        }
    }

    /**
     * One ProcedureInvokerFactory per module, so each module's invoker classes are generated over
     * that module's class loader. A later procedure with the same path string replaces the earlier
     * entry.
     */
    private void processModule(final ModuleInfo module) throws BlocException {
        ProcedureInvokerFactory procedureInvokerFactory = new ProcedureInvokerFactory(
                module.getClassLoader(), module.getComponentFactory(),
                module.getInterceptorStackRegistry());
        for (ResourceInfo resource : module.getResourceInfos()) {
            for (ProcedureInfo procedure : resource.getProcedureInfos()) {

                ProcedureInvoker invoker = procedureInvokerFactory.getInvoker(resource, procedure);
                invokerMap.put(procedure.getPath().toString(), invoker);

                if (procedure.isHealthCheckProcedure()) {
                    healthCheckProcedures.add(invoker);
                }
            }
        }
    }

}
