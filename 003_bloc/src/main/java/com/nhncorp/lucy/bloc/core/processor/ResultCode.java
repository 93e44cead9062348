/*
 * Result codes used in BlocResult and the invocation exceptions, each tied to a fixed number from
 * 100 to 113; for example, getCode on USER_EXCEPTION gives 106.
 */
package com.nhncorp.lucy.bloc.core.processor;

public enum ResultCode {
    SUCCESS(100),
    INVALID_MODULE(101),
    INVALID_RESOURCE(102),
    INVALID_PROCEDURE(103),
    INVALID_PARAMETER(104),
    INVALID_CALL(105),
    USER_EXCEPTION(106),
    NOT_DEFINED(107),
    CONTAINER_NOT_READY(108),
    MODULE_NOT_READY(109),
    RESOURCE_NOT_READY(110),
    PROCEDURE_NOT_READY(111),
    PARAM_VALIDATION_FAIL(112),
    RESULT_VALIDATION_FAIL(113);

    private final int code;

    private ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
