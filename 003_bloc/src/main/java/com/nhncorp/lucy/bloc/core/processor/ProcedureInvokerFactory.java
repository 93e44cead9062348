/*
 * Builds the ProcedureInvoker for each procedure of one module. A generator created once per
 * factory compiles a method invoker class for the procedure. The interceptor list is the
 * registry's stack for the resource and procedure, followed by the procedure's own interceptors.
 * Each invoker returned uses the converting handlers from ProcedureInvoker.of.
 */
package com.nhncorp.lucy.bloc.core.processor;

import com.nhncorp.lucy.bloc.Interceptor;
import com.nhncorp.lucy.bloc.core.interceptor.InterceptorStackRegistry;
import com.nhncorp.lucy.bloc.core.module.ComponentFactory;
import com.nhncorp.lucy.bloc.core.module.ProcedureInfo;
import com.nhncorp.lucy.bloc.core.module.ResourceInfo;

import java.util.List;

public class ProcedureInvokerFactory {

    private final ClassLoader classLoader;
    private final ComponentFactory componentFactory;
    private final ProcedureMethodInvokerGenerator methodInvokerGenerator;
    private final InterceptorStackRegistry interceptorStackRegistry;

    public ProcedureInvokerFactory(final ClassLoader classLoader,
                                   final ComponentFactory componentFactory,
                                   final InterceptorStackRegistry interceptorStackRegistry) {
        this.classLoader = classLoader;
        this.componentFactory = componentFactory;
        this.interceptorStackRegistry = interceptorStackRegistry;

        // Created once, so every invoker class generated for this module shares one
        // DefiningClassLoader and one name counter.
        this.methodInvokerGenerator = new ProcedureMethodInvokerGenerator(classLoader);
    }

    public ProcedureInvoker getInvoker(final ResourceInfo resourceInfo,
                                       final ProcedureInfo procedureInfo) {
        ProcedureMethodInvoker invoker = methodInvokerGenerator.generate(resourceInfo,
                                                                         procedureInfo);
        List<Interceptor> interceptors = interceptorStackRegistry
                .getInterceptorsFor(resourceInfo, procedureInfo);
        // Appends to the list the registry returned, so the registry must hand back a list that
        // accepts addAll; registry interceptors come first, then the procedure's own.
        interceptors.addAll(procedureInfo.getInterceptors());
        return ProcedureInvoker.of(componentFactory, classLoader,
                                   resourceInfo, procedureInfo, interceptors,
                                   invoker);
    }
}
