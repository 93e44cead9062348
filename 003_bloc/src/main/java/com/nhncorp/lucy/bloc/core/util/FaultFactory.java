/*
 * Turns a failed BlocResult into a fault map with three entries. These are the code, a message
 * string of the form classname=...&code=E_BLOC_..., and a detail map derived from the failure
 * cause.
 */
package com.nhncorp.lucy.bloc.core.util;

import com.nhncorp.lucy.bloc.core.params.Normalizer;
import com.nhncorp.lucy.bloc.core.processor.BlocResult;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolSpec;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public final class FaultFactory {

    public static Map<String, Object> normalize(BlocResult result, ProtocolSpec protocolSpec, boolean stacktraceOn)
            throws Exception {
        Map<String, Object> normalized = new HashMap<>(3);
        normalized.put("code", result.getCode());
        Throwable throwable = result.getFailCause();
        if (throwable == null) {
            // Without a cause, the classname is left empty, for example
            // "classname=&code=E_BLOC_500" when the code is 500. In that case detail is an empty
            // string rather than a map.
            normalized.put("message", "classname=&code=E_BLOC_" + result.getCode());
            normalized.put("detail", "");
        } else {
            normalized.put("message", "classname=" + throwable.getClass().getName() + "&code=" 
                    + "E_BLOC_" + result.getCode());
            normalized.put("detail", normalize(throwable, protocolSpec, stacktraceOn));
        }
        return normalized;
    }

    private static Map<String, Object> normalize(Throwable t, ProtocolSpec protocolSpec, boolean stacktraceOn)
            throws Exception {
        Map<String, Object> normalized = (Map<String, Object>) Normalizer.normalize(protocolSpec, t);
        // The nested cause and the raw stack trace array are dropped from the normalized form. A
        // printed stack trace is added only when stacktraceOn is set.
        normalized.remove("cause");
        normalized.remove("stackTrace");
        if (stacktraceOn) {
            StringWriter detailOut = new StringWriter();
            t.printStackTrace(new PrintWriter(detailOut));
            normalized.put("stacktrace", detailOut.getBuffer().toString());
        }
        return normalized;
    }

}
