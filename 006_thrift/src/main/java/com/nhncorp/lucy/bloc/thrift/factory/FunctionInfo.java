/*
 * Immutable holder that pairs one generated function's name with the struct descriptions and
 * generated TBase classes for its arguments and result. ProcessFunctionFactory builds one per
 * procedure after defining both classes, and IdlGenerator reads the name and both descriptions to
 * write the service signature.
 */
package com.nhncorp.lucy.bloc.thrift.factory;

import org.apache.thrift.TBase;

public class FunctionInfo {

    private final String functionName;

    private final StructInfo paramsStrunctInfo;
    private final StructInfo resultStructInfo;
    private final Class<? extends TBase> paramsStructClass;
    private final Class<? extends TBase> resultStructClass;

    /**
     * Package-private, so instances are created only by code in this package, such as the factory.
     */
    FunctionInfo(String functionName, StructInfo paramsStrunctInfo, StructInfo resultStructInfo,
            Class<? extends TBase> paramsStructClass, Class<? extends TBase> resultStructClass) {
        this.functionName = functionName;
        this.paramsStrunctInfo = paramsStrunctInfo;
        this.resultStructInfo = resultStructInfo;
        this.paramsStructClass = paramsStructClass;
        this.resultStructClass = resultStructClass;
    }

    public String getFunctionName() {
        return functionName;
    }

    public StructInfo getParamsStrunctInfo() {
        return paramsStrunctInfo;
    }

    public StructInfo getResultStructInfo() {
        return resultStructInfo;
    }

    public Class<? extends TBase> getParamsStructClass() {
        return paramsStructClass;
    }

    public Class<? extends TBase> getResultStructClass() {
        return resultStructClass;
    }

}
