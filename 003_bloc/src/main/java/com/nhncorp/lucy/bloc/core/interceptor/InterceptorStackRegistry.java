/*
 * Collects, for one procedure, the interceptors of every stack whose rule applies to it,
 * concatenated into a new list.
 */
package com.nhncorp.lucy.bloc.core.interceptor;

import com.nhncorp.lucy.bloc.Interceptor;
import com.nhncorp.lucy.bloc.core.module.ProcedureInfo;
import com.nhncorp.lucy.bloc.core.module.ResourceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InterceptorStackRegistry {

    private final Map<String, InterceptorStack> inteceptorStackMap;

    public InterceptorStackRegistry(Map<String, InterceptorStack> interceptorStackMap) {
        this.inteceptorStackMap = interceptorStackMap;
    }

    public List<Interceptor> getInterceptorsFor(ResourceInfo resourceInfo,
            ProcedureInfo procedureInfo) {
        List<Interceptor> interceptors = new ArrayList<Interceptor>();

        // Stacks are visited in the map's iteration order, and that order sets the order of the
        // returned interceptors. An interceptor in two applying stacks is added twice. When no
        // stack applies, the list is empty.
        for (InterceptorStack stack : inteceptorStackMap.values()) {
            if (stack.isAppliedTo(resourceInfo, procedureInfo)) {
                interceptors.addAll(stack.getInterceptors());
            }
        }

        return interceptors;
    }

}
