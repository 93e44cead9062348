/*
 * Carries one HTTP call into the request processor. The path and client address are read from the
 * RequestFacade once at construction, and the arguments are kept and returned as the same array.
 * The protocol name and spec are fixed HTTP values.
 */
package com.nhncorp.lucy.bloc.http;

import com.nhncorp.lucy.bloc.core.processor.BlocRequest;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolSpec;

public class BlocHttpRequest implements BlocRequest {
    private final String path;
    private final String clientAddress;
    private final Object[] params;

    public BlocHttpRequest(RequestFacade request, Object[] params) throws IllegalArgumentException {
        this.path = request.getPath();
        this.clientAddress = request.getClientAddress();
        this.params = params;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getProtocol() {
        return HttpProtocolProvider.PROTOCOL_NAME;
    }

    @Override
    public ProtocolSpec getProtocolSpec() {
        return HttpProtocolSpec.INSTANCE;
    }

    @Override
    public String getClientAddress() {
        return clientAddress;
    }

    @Override
    public Object[] getArguments() {
        return params;
    }
}
