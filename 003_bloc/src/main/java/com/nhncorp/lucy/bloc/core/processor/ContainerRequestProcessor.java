/*
 * Resolves request paths to invokers for a whole container of modules and builds processors bound
 * to a single procedure. getInvoker first does a direct map lookup on the path without its leading
 * slash. On a miss it parses the path only to report which level was not found. getExactProcessor
 * caches its processors in a concurrent map, so concurrent callers end up sharing one per path.
 */
package com.nhncorp.lucy.bloc.core.processor;

import com.nhncorp.lucy.bloc.core.module.ModuleInfo;
import com.nhncorp.lucy.bloc.core.module.ServicePath;
import com.nhncorp.lucy.bloc.core.module.ServicePathParser;
import com.nhncorp.lucy.bloc.core.monitor.Monitor;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ContainerRequestProcessor extends RequestProcessor {
    
    private final Map<String, ModuleInfo> moduleMap;
    private final Map<String, Invoker> invokerMap;
    private final ConcurrentMap<ServicePath, ExactRequestProcessor> exactProcessorMap = new ConcurrentHashMap<ServicePath, ExactRequestProcessor>();
    
    public ContainerRequestProcessor(Map<String, Invoker> invokerMap, Map<String, ModuleInfo> moduleMap,
            Monitor monitor) {
        super(monitor);
        this.moduleMap = moduleMap;
        this.invokerMap = invokerMap;
    }

    @Override
    public Invoker getInvoker(String path) throws NotFoundException, InvalidParameterException {
        // remove prefix slash if exists 
        String effectivePath = path.startsWith("/") ? path.substring(1) : path; 
        
        Invoker invoker = invokerMap.get(effectivePath);
        if(invoker != null) return invoker;
        
        ServicePath servicePath;
        try {
            // Parses the original path, not the stripped one; a parse failure is reported as an
            // invalid parameter.
            servicePath = ServicePathParser.BASIC.parse(path);
        } catch(IllegalArgumentException e) {
            throw new InvalidParameterException("Malformed service path", e);
        }
        
        // The checks narrow the failure down. No module gives INVALID_MODULE. A known resource
        // means only the procedure is missing. Otherwise the resource is missing. For example, for
        // "shop/cart/add", if module shop has resource cart, the result is INVALID_PROCEDURE.
        ModuleInfo module = moduleMap.get(servicePath.getModuleName());
        if(module == null) throw new NotFoundException(ResultCode.INVALID_MODULE);
        if(module.containsResource(servicePath.getResourceName())) throw new NotFoundException(ResultCode.INVALID_PROCEDURE);
        throw new NotFoundException(ResultCode.INVALID_RESOURCE);
    }

    public Collection<ModuleInfo> getModules() {
        return moduleMap.values();
    }
    
    public ExactRequestProcessor getExactProcessor(ServicePath path) {
        ExactRequestProcessor exactProcessor = exactProcessorMap.get(path);
        if(exactProcessor != null) return exactProcessor;
        
        // The key is path.toString(), so it must match the key format of invokerMap; unknown paths
        // and invokers other than ProcedureInvoker give null.
        Invoker invoker = invokerMap.get(path.toString());
        if(invoker != null && invoker instanceof ProcedureInvoker) {
            exactProcessor = new ExactRequestProcessor(monitor, ProcedureInvoker.toExact((ProcedureInvoker) invoker));
            // Two threads may each build a processor, but only the first one stored is returned to
            // both.
            ExactRequestProcessor inMap = exactProcessorMap.putIfAbsent(path, exactProcessor);
            if(inMap != null) return inMap;
            else return exactProcessor;
        }
        
        return null;
    }
}
