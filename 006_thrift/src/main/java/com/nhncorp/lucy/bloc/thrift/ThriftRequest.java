/*
 * Carries one Thrift call into the container as a BlocRequest: the target service path, the
 * decoded arguments and the metadata used to name the client.
 */
package com.nhncorp.lucy.bloc.thrift;

import com.nhncorp.lucy.bloc.core.module.ServicePath;
import com.nhncorp.lucy.bloc.core.processor.BlocRequest;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolSpec;

public class ThriftRequest implements BlocRequest {
    private final ServicePath path;
    private final RequestMetadata metadata;
    private final Object[] args;

    public ThriftRequest(RequestMetadata metadata, ServicePath path, Object[] args) {
        this.metadata = metadata;
        this.path = path;
        this.args = args;
    }

    @Override
    public String getProtocol() {
        return "thrift";
    }

    @Override
    public ProtocolSpec getProtocolSpec() {
        return ProtocolSpec.SUPPORT_ALL;
    }

    @Override
    public String getPath() {
        return path.toString();
    }

    @Override
    public String getClientAddress() {
        // Delegated on each call, so for socket metadata the address is read from the connection
        // at that moment.
        return metadata.getClientAddress();
    }

    @Override
    public Object[] getArguments() {
        // The stored array itself is returned, so a caller's changes are seen by later readers.
        return args;
    }
}
