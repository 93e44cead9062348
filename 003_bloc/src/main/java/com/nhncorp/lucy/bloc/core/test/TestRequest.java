/*
 * An in-memory BlocRequest whose path and arguments are fixed when it is constructed. It has no
 * protocol name and no client address.
 */
package com.nhncorp.lucy.bloc.core.test;

import com.nhncorp.lucy.bloc.core.module.ServicePath;
import com.nhncorp.lucy.bloc.core.processor.BlocRequest;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolSpec;

public class TestRequest implements BlocRequest {

    private String path;
    /**
     * Holds the caller's array reference, so later changes to that array show up in getArguments.
     */
    private Object params[];

    public TestRequest(String moduleName, String resourceName, String procedureName, Object[] params) {
        path = ServicePath.ofProcedure(moduleName, resourceName, procedureName).toString();
        this.params = params;
    }

    public TestRequest(ServicePath path, Object[] params) {
        this.path = path.toString();
        this.params = params;
    }

    public TestRequest(String path, Object[] params) {
        this.path = path;
        this.params = params;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getProtocol() {
        return null;
    }

    @Override
    public ProtocolSpec getProtocolSpec() {
        // Declares support for all protocol features, since a test request has no concrete
        // protocol.
        return ProtocolSpec.SUPPORT_ALL;
    }

    @Override
    public String getClientAddress() {
        return null;
    }

    @Override
    public Object[] getArguments() {
        return params;
    }

}
