/*
 * Maps the container's ResultCode values to HTTP status codes through a fixed set of constants and
 * a lookup table keyed by the numeric result code. Static initializers run in textual order, so
 * the constants exist before the static block fills the table. getCode then answers lookups and
 * falls back to the NOT_DEFINED status for codes not in the table.
 */
package com.nhncorp.lucy.bloc.npc.util;

import com.nhncorp.lucy.bloc.core.processor.ResultCode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class URAResultCode {
	/**
	 * Each constant pairs a ResultCode with an HTTP status: 200 for success, 404 for an unknown
	 * module, resource or procedure, 402 for bad parameters or calls, 503 when the container or a
	 * target is not ready, and 500 otherwise.
	 */
	public static final URAResultCode SUCCESS = new URAResultCode(ResultCode.SUCCESS, 200);
	public static final URAResultCode INVALID_MODULE = new URAResultCode(ResultCode.INVALID_MODULE, 404);
	public static final URAResultCode INVALID_RESOURCE = new URAResultCode(ResultCode.INVALID_RESOURCE, 404);
	public static final URAResultCode INVALID_PROCEDURE = new URAResultCode(ResultCode.INVALID_PROCEDURE, 404);
	public static final URAResultCode INVALID_PARAMETER = new URAResultCode(ResultCode.INVALID_PARAMETER, 402);
	public static final URAResultCode INVALID_CALL = new URAResultCode(ResultCode.INVALID_CALL, 402);
	public static final URAResultCode USER_EXCEPTION = new URAResultCode(ResultCode.USER_EXCEPTION, 500);
	public static final URAResultCode NOT_DEFINED = new URAResultCode(ResultCode.NOT_DEFINED, 500);
	public static final URAResultCode CONTAINER_NOT_READY = new URAResultCode(ResultCode.CONTAINER_NOT_READY, 503);
	public static final URAResultCode MODULE_NOT_READY = new URAResultCode(ResultCode.MODULE_NOT_READY, 503);
	public static final URAResultCode RESOURCE_NOT_READY = new URAResultCode(ResultCode.RESOURCE_NOT_READY, 503);
	public static final URAResultCode PROCEDURE_NOT_READY = new URAResultCode(ResultCode.PROCEDURE_NOT_READY, 503);
	public static final URAResultCode PARAM_VALIDATION_FAIL = new URAResultCode(ResultCode.PARAM_VALIDATION_FAIL, 500);
	public static final URAResultCode RESULT_VALIDATION_FAIL = new URAResultCode(ResultCode.RESULT_VALIDATION_FAIL, 500);
	
	private ResultCode resultCode;
	private int httpCode;
	private URAResultCode(ResultCode code, int httpResultCode){
		resultCode = code;
		httpCode = httpResultCode;
	}
	
	public int getHttpResultCode(){
		return httpCode;
	}
	
	/**
	 * Keyed by ResultCode.getCode(); if two constants shared a numeric code, the later put would
	 * replace the earlier one.
	 */
	private static final Map<Integer, URAResultCode> CODE_MAP = new ConcurrentHashMap<Integer, URAResultCode>();
	static{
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
	
	/**
	 * Returns the HTTP status for a raw result code; for example, the code of INVALID_PARAMETER
	 * gives 402, while a code absent from the map gives NOT_DEFINED's 500 rather than null.
	 */
	public static int getCode(int resultCode){
		URAResultCode code = CODE_MAP.get(resultCode);
		if(code == null){
			return NOT_DEFINED.getHttpResultCode();
		}
		return code.getHttpResultCode();
	}
}
