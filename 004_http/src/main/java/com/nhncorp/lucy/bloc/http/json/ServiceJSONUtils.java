/*
 * Builds the service JSON envelope as nested maps for a serializer to write. The outer map has one
 * "message" entry holding @type, @service, @version and either result or error. Success envelopes
 * carry the module's service code and version, while error envelopes leave both empty.
 */
package com.nhncorp.lucy.bloc.http.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ServiceJSONUtils {
    private static final String MESSAGE = "message";
    private static final String MESSAGE_TYPE = "@type";
    private static final String LIST_TYPE_RESULT = "resultList";
    private static final String TYPE_RESPONSE = "response";

    private static final String MESSAGE_ESM_CODE = "@service";
    private static final String MESSAGE_VERSION = "@version";

    private static final String MESSAGE_RESULT = "result";
    private static final String MESSAGE_ERROR_CODE = "code";
    private static final String MESSAGE_ERROR_MESSAGE = "message";
    private static final String MESSAGE_ERROR = "error";

    private static final String MISSING_VALUE = "";

    private static final List<String> SUPPORTED_PROTOCOLS = new ArrayList<>();
    static {
        SUPPORTED_PROTOCOLS.add("HTTPServiceJSON");
    }

    private ServiceJSONUtils() {
    }

    /**
     * Matches the supported names without regard to case, so HTTPServiceJSON and httpservicejson
     * both match; null matches nothing.
     */
    public static boolean isServiceAPIResponsable(String protocolName) {
        for (String supportedProtocol : SUPPORTED_PROTOCOLS) {
            if (supportedProtocol.equalsIgnoreCase(protocolName)) {
                return true;
            }
        }
        return false;
    }

    public static Object attachServiceAPIResult(final Object data,
                                                final String esmServiceCode,
                                                final String moduleVersion) {
        Map<String, Object> response = new HashMap<>();
        Map<String, Object> message = new HashMap<>();

        message.put(MESSAGE_TYPE, TYPE_RESPONSE);

        message.put(MESSAGE_ESM_CODE, parseEsmServiceCode(esmServiceCode));
        message.put(MESSAGE_VERSION, moduleVersion);

        Object result;
        // List results are wrapped one level deeper, so [1,2] becomes {"resultList":[1,2]} under
        // result. Maps and scalars are stored as they are, and null data gives a null result.
        if (data instanceof List) {
            Map<String, Object> listResult = new HashMap<>();
            listResult.put(LIST_TYPE_RESULT, data);
            result = listResult;
        }
        else {
            result = data;
        }

        message.put(MESSAGE_RESULT, result);

        response.put(MESSAGE, message);
        return response;
    }

    /**
     * throwable must not be null. The code is stored as a string, so 404 becomes "404", and a null
     * exception message gives a null message field.
     */
    public static Object attachServiceAPIError(final int errorCode, final Throwable throwable) {
        Map<String, Object> response = new HashMap<>();
        Map<String, Object> message = new HashMap<>();
        Map<String, Object> error = new HashMap<>();

        message.put(MESSAGE_TYPE, TYPE_RESPONSE);
        message.put(MESSAGE_ESM_CODE, MISSING_VALUE);
        message.put(MESSAGE_VERSION, MISSING_VALUE);

        error.put(MESSAGE_ERROR_CODE, String.valueOf(errorCode));
        error.put(MESSAGE_ERROR_MESSAGE, throwable.getMessage());
        message.put(MESSAGE_ERROR, error);

        response.put(MESSAGE, message);
        return response;
    }

    /**
     * Null, empty or whitespace-only codes become MISSING_VALUE; any other code is returned
     * untrimmed.
     */
    private static String parseEsmServiceCode(String esmServiceCode) {
        if (esmServiceCode == null || esmServiceCode.trim().length() == 0) {
            return MISSING_VALUE;
        }
        return esmServiceCode;
    }
}
