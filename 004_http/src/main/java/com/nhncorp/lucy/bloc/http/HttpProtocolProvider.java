/*
 * Plugs HTTP into the protocol layer. Each generateProtocolHandler call builds a new HttpHandler
 * from the given configuration, processor and modules, and the provider names itself "http" with
 * no managed packages.
 */
package com.nhncorp.lucy.bloc.http;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.conf.Configuration;
import com.nhncorp.lucy.bloc.core.module.ModuleInfo;
import com.nhncorp.lucy.bloc.core.processor.ContainerRequestProcessor;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolHandler;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolProvider;

import java.util.Collections;
import java.util.List;

/**
 * ProtocolProvider for HTTP protocol
 * 
 * 
 */
public class HttpProtocolProvider implements ProtocolProvider {

    /**
     * BlocHttpRequest.getProtocol also reports this name, so requests and provider agree.
     */
    public static final String PROTOCOL_NAME = "http";

    @Override
    public ProtocolHandler generateProtocolHandler(Configuration conf,
            ContainerRequestProcessor processor, List<ModuleInfo> modules) throws BlocException {
        return new HttpHandler(conf, processor, modules);
    }

    @Override
    public String getProtocolName() {
        return PROTOCOL_NAME;
    }

    @Override
    public List<String> getManagedPackageNames() {
        // The returned list is empty and immutable.
        return Collections.emptyList();
    }
}
