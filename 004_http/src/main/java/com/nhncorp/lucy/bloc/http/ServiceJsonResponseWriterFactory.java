/*
 * Maps each module name to its ESM service code and version once, at construction, then creates
 * one writer per request. Each writer parses its request path to find the module and looks up that
 * module's code in the shared map. It then wraps a bloc result into the service JSON envelope from
 * ServiceJSONUtils before sending it. Errors from writeError skip the lookup and are always sent
 * with keep-alive off.
 */
package com.nhncorp.lucy.bloc.http;

import com.nhncorp.lucy.bloc.core.module.ModuleInfo;
import com.nhncorp.lucy.bloc.core.module.ServicePath;
import com.nhncorp.lucy.bloc.core.module.ServicePathParser;
import com.nhncorp.lucy.bloc.core.processor.BlocResult;
import com.nhncorp.lucy.bloc.http.json.ServiceJSONUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceJsonResponseWriterFactory implements ResponseWriterFactory {

    private static final EsmCode NO_ESM_CODE = new EsmCode("", "");
    /**
     * Filled only by the constructor and only read afterwards, so writers on every channel see the
     * same entries.
     */
    private final Map<String, EsmCode> esmCodeMap;

    public ServiceJsonResponseWriterFactory(List<ModuleInfo> modules) {
        this.esmCodeMap = buildEsmCodeMap(modules);
    }

    private Map<String, EsmCode> buildEsmCodeMap(List<ModuleInfo> modules) {
        Map<String, EsmCode> esmCodeForModule = new HashMap<>();

        for (ModuleInfo moduleInfo : modules) {
            EsmCode esmCode = new EsmCode(moduleInfo.getConfig().getEsmServiceCode(),
                                    moduleInfo.getVersion());
            // If two modules report the same name, the later one in the list replaces the earlier
            // entry.
            esmCodeForModule.put(moduleInfo.getModuleName(), esmCode);
        }

        return esmCodeForModule;
    }

    @Override
    public ResponseWriter getWriter(ChannelHandlerContext ctx, HttpRequest req) {
        return new ServiceJsonResponseWriter(ctx, req);
    }

    /**
     * The class is non-static, so each writer reads the enclosing factory's esmCodeMap.
     */
    public class ServiceJsonResponseWriter extends AbstractResponseWriter {

        private ServiceJsonResponseWriter(ChannelHandlerContext ctx, HttpRequest req) {
            super(ctx, req);
        }

        @Override
        public void writeError(int statusCode, Throwable cause) {
            Object data = ServiceJSONUtils.attachServiceAPIError(statusCode, cause);
            sendJson(statusCode, data, false);
        }

        @Override
        public void writeResult(BlocResult result) {
            EsmCode esmCode = getEsmCode();

            Object data;
            if (result.isSuccess()) {
                data = ServiceJSONUtils.attachServiceAPIResult(result.getReturnValue(), esmCode.serviceCode, esmCode.version);
            } else {
                data = ServiceJSONUtils.attachServiceAPIError(HttpResultCode.getCode(result
                        .getCode()), result.getFailCause());
            }
            // Both branches take the status from the result code, and the connection follows the
            // inherited keepAlive flag rather than being closed as in writeError.
            sendJson(HttpResultCode.getCode(result.getCode()), data, keepAlive);
        }

        private EsmCode getEsmCode() {
            if (path == null) {
                return NO_ESM_CODE;
            }
            ServicePath servicePath;
            try {
                servicePath = ServicePathParser.BASIC.parse(path);
            } catch (IllegalArgumentException e) {
                return NO_ESM_CODE;
            }

            EsmCode code = esmCodeMap.get(servicePath.getModuleName());
            if (code == null) {
                return NO_ESM_CODE;
            }
            return code;
        }
    }

    private static class EsmCode {
        private final String serviceCode;
        private final String version;

        public EsmCode(String serviceCode, String version) {
            this.serviceCode = serviceCode;
            this.version = version;
        }
    }
}
