/*
 * Builds the Thrift server handler for all loaded modules: each module's procedures become process
 * functions merged into one map, and their functions and structs feed a single IDL generator. The
 * merged map drives one TBlocProcessor, and the combined IDL text is published under every module
 * name alongside port and thread settings from the configuration.
 */
package com.nhncorp.lucy.bloc.thrift.factory;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.module.ModuleInfo;
import com.nhncorp.lucy.bloc.core.module.ProcedureInfo;
import com.nhncorp.lucy.bloc.core.module.ResourceInfo;
import com.nhncorp.lucy.bloc.core.processor.ContainerRequestProcessor;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolHandler;
import com.nhncorp.lucy.bloc.thrift.RequestMetadata;
import com.nhncorp.lucy.bloc.thrift.TBlocProcessor;
import com.nhncorp.lucy.bloc.thrift.ThriftConfiguration;
import com.nhncorp.lucy.bloc.thrift.ThriftHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.ProcessFunction;
import org.apache.thrift.TBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThriftHandlerFactory {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ThriftConfiguration conf;
    private final ContainerRequestProcessor processor;
    private final List<ModuleInfo> modules;

    public ThriftHandlerFactory(ThriftConfiguration conf, ContainerRequestProcessor processor,
                                List<ModuleInfo> modules) {
        this.conf = conf;
        this.processor = processor;
        this.modules = modules;
    }

    public ProtocolHandler generateServer() throws BlocException {
        Map<String, ProcessFunction<RequestMetadata, ? extends TBase>> thriftFunctionMap =
                new HashMap<String, ProcessFunction<RequestMetadata, ? extends TBase>>();
        IdlGenerator idlGenerator = new IdlGenerator();
        for (ModuleInfo module : modules) {
            // Each module is processed with its own class loader as the thread context loader,
            // restored in finally even when a procedure fails, so the next module and the caller
            // see the original loader.
            ClassLoader backup = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(module.getClassLoader());
            try {
                ProcessFunctionFactory factory =
                        new ProcessFunctionFactory(module.getModuleName(), module.getClassLoader(),
                                                   processor);
                for (ResourceInfo resource : module.getResourceInfos()) {
                    for (ProcedureInfo procedure : resource.getProcedureInfos()) {
                        factory.addProcedure(procedure);
                    }
                }
                // putAll lets a later module's function overwrite an earlier one with the same
                // name.
                thriftFunctionMap.putAll(factory.getProcessFunctionMap());
                idlGenerator.add(factory.getFunctions(), factory.getStructMap());
            } finally {
                Thread.currentThread().setContextClassLoader(backup);
            }
        }

        // This local shadows the processor field, which was already handed to every factory above.
        TBlocProcessor processor = new TBlocProcessor(thriftFunctionMap);
        Map<String, String> idlMap = makeIdlMap(idlGenerator.toIdl());
        return new ThriftHandler(processor, conf.getPort(), conf.getWorkerThread(),
                                 conf.getSelectorThread(), idlMap);
    }

    /**
     * Logs the IDL once and maps every module name to the same combined text, not a per-module
     * IDL.
     */
    private Map<String, String> makeIdlMap(String idl) {
        logger.info("Thrift IDL\n" + idl);

        Map<String, String> idlMap = new HashMap<String, String>();
        for (ModuleInfo module : modules) {
            idlMap.put(module.getModuleName(), idl);
        }
        return idlMap;
    }
}
