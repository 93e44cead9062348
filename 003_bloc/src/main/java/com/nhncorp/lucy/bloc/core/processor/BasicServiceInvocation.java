/*
 * Wraps one procedure call so that a chain of interceptors can run before the target method. Each
 * call to invoke takes the next interceptor from the shared iterator and hands it this same
 * object. When the iterator is exhausted, the stored method invoker calls the resource with the
 * argument array and the trace. Interceptors read procedure metadata through the getters and see
 * the same argument array the method receives. Because the iterator is consumed as it goes, any
 * later call to invoke goes straight to the method.
 */
package com.nhncorp.lucy.bloc.core.processor;

import com.nhncorp.lucy.bloc.Interceptor;
import com.nhncorp.lucy.bloc.ServiceInvocation;
import com.nhncorp.lucy.bloc.core.module.ProcedureInfo;
import com.nhncorp.lucy.bloc.core.monitor.RequestTrace;
import com.nhncorp.lucy.bloc.core.schema.Field;

import java.lang.reflect.Method;
import java.util.Iterator;

public class BasicServiceInvocation implements ServiceInvocation {
    private final BlocRequest        request;
    private final RequestTrace       trace;
    private final ProcedureInfo      procedureInfo;
    private final Object             resource;
    private final Object[]           args;
    /**
     * Advanced by every invoke call, so the position in the chain is state shared by all
     * interceptors of this one invocation.
     */
    private final Iterator<Interceptor> interceptorChain;
    private final ProcedureMethodInvoker methodInvoker;
    
    public BasicServiceInvocation(BlocRequest request,
            RequestTrace trace,
            ProcedureInfo procedureInfo,
            Object resource,
            Object[] args,
            Iterator<Interceptor> interceptors,
            ProcedureMethodInvoker methodInvoker) {
        this.request = request;
        this.trace = trace;
        this.procedureInfo = procedureInfo;
        this.resource = resource;
        this.args = args;
        this.interceptorChain = interceptors;
        this.methodInvoker = methodInvoker;
    }

    public Object getTarget() {
        return resource;
    }
    
    public String getNamespace() {
        return procedureInfo.getPath().getModuleName();
    }
    
    public String getName() {
        return procedureInfo.getProcedureName();
    }
    
    public String getResourceName() {
        return procedureInfo.getPath().getResourceName();
    }
    
    public String getMethodName() {
        return procedureInfo.getMethodName();
    }
    
    public Method getMethod() {
        return procedureInfo.getMethod();
    }
    
    /**
     * An interceptor continues the chain only by calling invoke on the object it receives; if it
     * returns without doing so, the remaining interceptors and the method never run.
     */
    @Override
    public Object[] invoke() throws Exception {
        if(interceptorChain.hasNext()) {
            Interceptor interceptor = interceptorChain.next();
            try {
                return interceptor.intercept(this);
            } catch (InvocationFailException e) {
                throw e; 
            } catch (Throwable t) {
                throw new UserException(t);
            }
        }
        return methodInvoker.invoke(resource, args, trace);
    }
    
    public Object getParameter(String name) {
        Field paramField = procedureInfo.getParameterField(name);
        if(paramField == null) return null;
        // The index is the parameter field's declared order; an unknown name yields null, which
        // looks the same as a null argument.
        return args[paramField.getOrder()];
    }
    
    public Object[] getParameters() {
        return args;
    }
    
    public Object[] getOriginalParameters() {
        return request.getArguments();
    }
}
