/*
 * Maps each core ResultCode to an HTTP status, so a response can take its status from a processor
 * result. The constructor is private, so the constants below are the only instances. A static
 * block indexes them in CODE_MAP by their numeric result code. getCode looks a number up there and
 * falls back to NOT_DEFINED's status when nothing matches. Several result codes share one status,
 * so the mapping cannot be reversed.
 */
package com.nhncorp.lucy.bloc.http;

import com.nhncorp.lucy.bloc.core.processor.ResultCode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HttpResultCode {
    /**
     * Each constant pairs a result code with its status; for example SUCCESS gives 200, and the
     * three INVALID_ module, resource and procedure codes all give 404.
     */
    public static final HttpResultCode SUCCESS = new HttpResultCode(ResultCode.SUCCESS, 200);
    public static final HttpResultCode INVALID_MODULE = new HttpResultCode(ResultCode.INVALID_MODULE, 404);
    public static final HttpResultCode INVALID_RESOURCE = new HttpResultCode(ResultCode.INVALID_RESOURCE, 404);
    public static final HttpResultCode INVALID_PROCEDURE = new HttpResultCode(ResultCode.INVALID_PROCEDURE, 404);
    public static final HttpResultCode INVALID_PARAMETER = new HttpResultCode(ResultCode.INVALID_PARAMETER, 402);
    public static final HttpResultCode INVALID_CALL = new HttpResultCode(ResultCode.INVALID_CALL, 402);
    public static final HttpResultCode USER_EXCEPTION = new HttpResultCode(ResultCode.USER_EXCEPTION, 500);
    public static final HttpResultCode NOT_DEFINED = new HttpResultCode(ResultCode.NOT_DEFINED, 500);
    public static final HttpResultCode CONTAINER_NOT_READY = new HttpResultCode(ResultCode.CONTAINER_NOT_READY, 503);
    public static final HttpResultCode MODULE_NOT_READY = new HttpResultCode(ResultCode.MODULE_NOT_READY, 503);
    public static final HttpResultCode RESOURCE_NOT_READY = new HttpResultCode(ResultCode.RESOURCE_NOT_READY, 503);
    public static final HttpResultCode PROCEDURE_NOT_READY = new HttpResultCode(ResultCode.PROCEDURE_NOT_READY, 503);
    public static final HttpResultCode PARAM_VALIDATION_FAIL = new HttpResultCode(ResultCode.PARAM_VALIDATION_FAIL, 500);
    public static final HttpResultCode RESULT_VALIDATION_FAIL = new HttpResultCode(ResultCode.RESULT_VALIDATION_FAIL, 500);

    /**
     * Filled once in the static block and only read afterwards. It is keyed by
     * ResultCode.getCode(), so if two constants' result codes shared a number, only the later put
     * would remain.
     */
    private static final Map<Integer, HttpResultCode> CODE_MAP = new ConcurrentHashMap<Integer, HttpResultCode>();

    static {
        // These puts must come after the constant declarations, because static initializers run in
        // textual order and the constants would still be null here otherwise.
        CODE_MAP.put(SUCCESS.resultCode.getCode(), SUCCESS);
        CODE_MAP.put(INVALID_MODULE.resultCode.getCode(), INVALID_MODULE);
        CODE_MAP.put(INVALID_RESOURCE.resultCode.getCode(), INVALID_RESOURCE);
        CODE_MAP.put(INVALID_PROCEDURE.resultCode.getCode(), INVALID_PROCEDURE);
        CODE_MAP.put(INVALID_PARAMETER.resultCode.getCode(), INVALID_PARAMETER);
        CODE_MAP.put(INVALID_CALL.resultCode.getCode(), INVALID_CALL);
        CODE_MAP.put(USER_EXCEPTION.resultCode.getCode(), USER_EXCEPTION);
        CODE_MAP.put(NOT_DEFINED.resultCode.getCode(), NOT_DEFINED);
        CODE_MAP.put(CONTAINER_NOT_READY.resultCode.getCode(), CONTAINER_NOT_READY);
        CODE_MAP.put(MODULE_NOT_READY.resultCode.getCode(), MODULE_NOT_READY);
        CODE_MAP.put(RESOURCE_NOT_READY.resultCode.getCode(), RESOURCE_NOT_READY);
        CODE_MAP.put(PROCEDURE_NOT_READY.resultCode.getCode(), PROCEDURE_NOT_READY);
        CODE_MAP.put(PARAM_VALIDATION_FAIL.resultCode.getCode(), PARAM_VALIDATION_FAIL);
        CODE_MAP.put(RESULT_VALIDATION_FAIL.resultCode.getCode(), RESULT_VALIDATION_FAIL);
    }

    private ResultCode resultCode;
    private int httpCode;

    private HttpResultCode(ResultCode resultCode, int httpCode) {
        this.resultCode = resultCode;
        this.httpCode = httpCode;
    }

    public int getHttpResultCode() {
        return httpCode;
    }

    /**
     * Takes a raw numeric code, as from BlocResult.getCode(), not a ResultCode. For example, the
     * number registered by RESOURCE_NOT_READY returns 503, while a number that no constant
     * registered returns 500 from NOT_DEFINED.
     */
    public static int getCode(int code) {
        HttpResultCode httpCode = CODE_MAP.get(code);
        if (httpCode == null) {
            return NOT_DEFINED.getHttpResultCode();
        } else {
            return httpCode.getHttpResultCode();
        }
    }
}
