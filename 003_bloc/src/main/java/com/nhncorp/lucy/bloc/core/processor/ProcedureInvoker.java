/*
 * Runs one request against one procedure. invoke switches the thread's context class loader to the
 * module's loader and passes the raw arguments through the parameter handler. It then builds a
 * ServiceInvocation that carries the resource, the interceptors and the generated method invoker,
 * fills the InvocationContext, and runs the invocation. The first result goes through the result
 * handler. Every failure is turned into a failed BlocResult rather than thrown, and the previous
 * loader is restored in finally. The factories differ only in handlers: of pairs
 * TypeConvertParameterHandler with NormalizeResultHandler, and ofExact pairs
 * ValidationOnlyParameterHandler with NullResultHandler.
 */
package com.nhncorp.lucy.bloc.core.processor;

import com.nhncorp.lucy.bloc.Interceptor;
import com.nhncorp.lucy.bloc.InvocationContext;
import com.nhncorp.lucy.bloc.ObjectFactory;
import com.nhncorp.lucy.bloc.ServiceInvocation;
import com.nhncorp.lucy.bloc.core.module.ComponentFactory;
import com.nhncorp.lucy.bloc.core.module.ObjectFactoryAdapter;
import com.nhncorp.lucy.bloc.core.module.ProcedureInfo;
import com.nhncorp.lucy.bloc.core.module.ResourceInfo;
import com.nhncorp.lucy.bloc.core.monitor.EventType;
import com.nhncorp.lucy.bloc.core.monitor.RequestTrace;
import com.nhncorp.lucy.bloc.core.params.NormalizeResultHandler;
import com.nhncorp.lucy.bloc.core.params.NullResultHandler;
import com.nhncorp.lucy.bloc.core.params.ParameterHandler;
import com.nhncorp.lucy.bloc.core.params.ResultHandler;
import com.nhncorp.lucy.bloc.core.params.TypeConvertParameterHandler;
import com.nhncorp.lucy.bloc.core.params.ValidationOnlyParameterHandler;

import java.util.List;

public class ProcedureInvoker implements Invoker {

    private final ComponentFactory componentFactory;
    private final ResourceInfo resourceInfo;
    private final ProcedureInfo procedureInfo;
    private final ProcedureMethodInvoker methodInvoker;
    /**
     * Shared by all calls; each invoke takes a fresh iterator in createInvocation, so the list is
     * only read, never consumed.
     */
    private final List<Interceptor> interceptors;

    private final ParameterHandler parameterHandler;
    private final ResultHandler resultHandler;
    private final ClassLoader classLoader;

    public static ProcedureInvoker of(ComponentFactory componentFactory, ClassLoader classLoader,
            ResourceInfo resourceInfo, ProcedureInfo procedureInfo,
            List<Interceptor> interceptors, ProcedureMethodInvoker procedureMethodInvoker) {
        ParameterHandler parameterHandler = new TypeConvertParameterHandler(procedureInfo
                .getParamsSchema());
        ResultHandler resultHandler = NormalizeResultHandler.INSTANCE;
        return new ProcedureInvoker(componentFactory, classLoader,
                resourceInfo, procedureInfo, procedureMethodInvoker, interceptors,
                parameterHandler, resultHandler);
    }

    /**
     * Builds a second invoker over the same factory, loader, resource, procedure, interceptor list
     * and method invoker, changing only the two handlers; the given invoker is left unchanged.
     */
    public static ProcedureInvoker toExact(ProcedureInvoker invoker) {
        return ofExact(invoker.componentFactory, invoker.classLoader,
                       invoker.resourceInfo,
                       invoker.procedureInfo,
                       invoker.interceptors, invoker.methodInvoker);
    }

    public static ProcedureInvoker ofExact(ComponentFactory componentFactory,
            ClassLoader classLoader, ResourceInfo resourceInfo, ProcedureInfo procedureInfo,
            List<Interceptor> interceptors, ProcedureMethodInvoker procedureMethodInvoker) {
        ParameterHandler parameterHandler = new ValidationOnlyParameterHandler(procedureInfo
                .getParamsSchema());
        ResultHandler resultHandler = NullResultHandler.INSTANCE;
        return new ProcedureInvoker(componentFactory, classLoader, resourceInfo,
                procedureInfo, procedureMethodInvoker, interceptors, parameterHandler,
                resultHandler);
    }

    public ProcedureInvoker(ComponentFactory componentFactory, ClassLoader classLoader,
            ResourceInfo resourceInfo, ProcedureInfo procedureInfo,
            ProcedureMethodInvoker procedureMethodInvoker, List<Interceptor> interceptors,
            ParameterHandler parameterHandler, ResultHandler resultHandler) {
        this.componentFactory = componentFactory;
        this.classLoader = classLoader;
        this.resourceInfo = resourceInfo;
        this.procedureInfo = procedureInfo;
        this.methodInvoker = procedureMethodInvoker;
        this.interceptors = interceptors;
        this.parameterHandler = parameterHandler;
        this.resultHandler = resultHandler;
    }

    public ProcedureInfo getProcedureInfo() {
        return procedureInfo;
    }

    @Override
    public BlocResult invoke(BlocRequest req, RequestTrace trace) {
        Thread currentThread = Thread.currentThread();
        // Saved before the switch so that finally can put it back; without this the calling thread
        // would keep the module's loader after the call returns.
        ClassLoader backup = currentThread.getContextClassLoader();
        try {
            currentThread.setContextClassLoader(classLoader);
            trace.setProcedure(procedureInfo);
            //verify parameter validity and convert type when needed
            Object[] verifiedArgs = parameterHandler
                    .process(req.getProtocolSpec(), req.getArguments());
            ServiceInvocation invocation = createInvocation(req, trace, verifiedArgs);
            // Filled only after the arguments have been processed and the invocation built, and
            // before invoke(), so code run during the invocation can read the protocol, client
            // address and object factory.
            setInvocationContext(req);
            trace.mark(EventType.START_INBOUND_INTERCEPTORS);
            Object[] results = invocation.invoke();
            //result
            Object result = null;
            // An empty result array gives success with no value. Otherwise only element 0 is
            // passed to the result handler; for example, an int 5 returned by the procedure
            // arrives here boxed as Integer 5.
            if (results.length > 0) {
                result = resultHandler.handle(req.getProtocolSpec(), results[0]);
                return BlocResult.ofSuccess(result);
            }
            return BlocResult.ofSuccess();
        } catch (InvocationFailException e) {
            return makeFailResult(e);
        } catch (Throwable t) {
            //wrap unexpected errors in InvocationFailException
            return makeFailResult(new InvocationFailException(ResultCode.NOT_DEFINED, t));
        } finally {
            currentThread.setContextClassLoader(backup);
        }
    }

    private void setInvocationContext(BlocRequest raw) {
        InvocationContext invocationContext = InvocationContext.getInstance();
        invocationContext.setProtocol(raw.getProtocol());
        invocationContext.setRemoteAddr(raw.getClientAddress());

        //unwrap an adapter to expose its base object factory
        ObjectFactory objectFactory;
        // Code running in the invocation sees the adapter's base factory rather than the adapter
        // itself.
        if (componentFactory instanceof ObjectFactoryAdapter) {
            objectFactory = ((ObjectFactoryAdapter)componentFactory).getBaseObjectFactory();
        } else {
            objectFactory = componentFactory;
        }
        invocationContext.setObjectFactory(objectFactory);
    }

    /**
     * For a UserException, CustomErrorCodeExtractor is asked for a code from the cause, which is
     * the procedure's own throwable when raised by ProcedureMethodInvoker. A non-null code
     * replaces the usual one; otherwise the exception's result code is used, e.g. 106 for
     * USER_EXCEPTION.
     */
    private BlocResult makeFailResult(InvocationFailException e) {
        if (e instanceof UserException) {
            Integer errorCode = CustomErrorCodeExtractor.extract(e.getCause());
            if (errorCode != null) {
                return BlocResult.ofFail(errorCode.intValue(), e);
            }
        }
        return BlocResult.ofFail(e.getResultCode(), e);
    }

    private ServiceInvocation createInvocation(BlocRequest req, RequestTrace trace,
            Object[] verifiedArgs) {
        // The resource is requested from the component factory on every call; whether the same
        // object comes back depends on that factory.
        Object resource = componentFactory.getResource(resourceInfo);
        return new BasicServiceInvocation(req, trace,
                                          procedureInfo,
                                          resource,
                                          verifiedArgs, interceptors.iterator(), methodInvoker);
    }
}
