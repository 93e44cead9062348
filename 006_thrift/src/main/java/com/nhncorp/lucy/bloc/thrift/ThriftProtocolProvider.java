/*
 * Plugs Thrift into the protocol framework under the name "thrift". It wraps the generic
 * configuration in ThriftConfiguration and has ThriftHandlerFactory build the handler from the
 * container's request processor and module list. It also reports org.apache.thrift as its managed
 * package name.
 */
package com.nhncorp.lucy.bloc.thrift;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.conf.Configuration;
import com.nhncorp.lucy.bloc.core.module.ModuleInfo;
import com.nhncorp.lucy.bloc.core.processor.ContainerRequestProcessor;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolHandler;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolProvider;
import com.nhncorp.lucy.bloc.thrift.factory.ThriftHandlerFactory;

import java.util.Arrays;
import java.util.List;

public class ThriftProtocolProvider implements ProtocolProvider {
    public static final String PROTOCOL_NAME = "thrift";

    @Override
    public String getProtocolName() {
        return PROTOCOL_NAME;
    }

    @Override
    public ProtocolHandler generateProtocolHandler(Configuration conf,
                                                   ContainerRequestProcessor processor, List<ModuleInfo> modules)
            throws BlocException {
        ThriftConfiguration thriftConfig = new ThriftConfiguration(conf);
        return new ThriftHandlerFactory(thriftConfig, processor, modules)
                .generateServer();
    }

    @Override
    public List<String> getManagedPackageNames() {
        // Arrays.asList gives a fixed-size list, so callers cannot add entries to it.
        return Arrays.asList("org.apache.thrift");
    }
}
