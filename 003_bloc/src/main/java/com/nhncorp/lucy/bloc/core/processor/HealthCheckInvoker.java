/*
 * Runs a list of health-check procedures in order as one combined invocation, each with no
 * arguments and its own trace. The first procedure that fails or throws ends the run, and its code
 * and cause become the overall result. If all succeed, or the list is empty, the result is a
 * success holding "OK". The outer trace only records which procedure was started; each inner call
 * reports its outcome to its own trace.
 */
package com.nhncorp.lucy.bloc.core.processor;

import com.nhncorp.lucy.bloc.core.module.ServicePath;
import com.nhncorp.lucy.bloc.core.monitor.EventType;
import com.nhncorp.lucy.bloc.core.monitor.Monitor;
import com.nhncorp.lucy.bloc.core.monitor.RequestTrace;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolSpec;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthCheckInvoker implements Invoker {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final Monitor monitor;
    private final List<ProcedureInvoker> healthCheckProcedures;
    
    public HealthCheckInvoker(Monitor monitor, List<ProcedureInvoker> healthCheckProcedures) {
        this.monitor = monitor;
        this.healthCheckProcedures = healthCheckProcedures;
    }

    @Override
    public BlocResult invoke(BlocRequest req, RequestTrace trace) {
        for(ProcedureInvoker invoker: healthCheckProcedures) {
            ServicePath path = invoker.getProcedureInfo().getPath();
            // The procedure is marked on the outer trace before the call, so a failure can be tied
            // to it.
            trace.mark(EventType.INVOKE_PROCEDURE, path);
            
            try {
                HealthCheckRequest eachReq = new HealthCheckRequest(path, req.getClientAddress());
                RequestTrace eachTrace = monitor.newInvocation(eachReq);
                BlocResult result = invoker.invoke(eachReq, eachTrace);
                
                if(result.isSuccess()) {
                    eachTrace.finish(result);
                    continue;
                } else {
                    eachTrace.fail(result);
                    logger.info("Health check procedure {} returned {}: {}", new Object[] {path, result.getCode(), result.getFailCause()});
                    return BlocResult.ofFail(result.getCode(), result.getFailCause());
                }
            } catch (Throwable t) {
                logger.info("Fail to invoke health check procedure: " + path, t);
                return BlocResult.ofFail(ResultCode.NOT_DEFINED, t);
            }
        }

        return BlocResult.ofSuccess("OK");
    }
    
    /**
     * Synthetic request for one procedure: it reports protocol "healthCheck", supports all
     * protocol features and passes no arguments.
     */
    private static class HealthCheckRequest implements BlocRequest {
        /**
         * One zero-length array shared by all instances; with no elements, nothing can be written
         * into it.
         */
        private static final Object[] ARGS = new Object[0];
        
        private final ServicePath path;
        private final String clientAddress;

        private HealthCheckRequest(ServicePath path, String clientAddress) {
            this.path = path;
            this.clientAddress = clientAddress;
        }

        @Override
        public String getPath() {
            return path.toString();
        }

        @Override
        public String getProtocol() {
            return "healthCheck";
        }

        @Override
        public ProtocolSpec getProtocolSpec() {
            return ProtocolSpec.SUPPORT_ALL;
        }

        @Override
        public String getClientAddress() {
            return clientAddress;
        }

        @Override
        public Object[] getArguments() {
            return ARGS;
        }
    }
}
