/*
 * Immutable outcome of an invocation: a numeric code plus one slot holding either the return value
 * on success or the failure cause otherwise. Success depends only on the code matching SUCCESS.
 * The VOID sentinel marks a success without a return value, so a success that carries null still
 * reports hasReturnValue as true.
 */
package com.nhncorp.lucy.bloc.core.processor;

public final class BlocResult {

    /**
     * Compared by identity only, so no real return value can be mistaken for it.
     */
    public static final Object VOID = new Object();
    private final int          code;
    private final Object       value;

    public static BlocResult ofSuccess() {
        return new BlocResult(ResultCode.SUCCESS.getCode(), VOID);
    }

    public static BlocResult ofSuccess(Object returnValue) {
        return new BlocResult(ResultCode.SUCCESS.getCode(), returnValue);
    }

    public static BlocResult ofFail(ResultCode code, Throwable failCause) {
        return new BlocResult(code.getCode(), failCause);
    }

    public static BlocResult ofFail(ResultCode code) {
        return new BlocResult(code.getCode(), null);
    }
    
    public static BlocResult ofFail(int code, Throwable failCause) {
        return new BlocResult(code, failCause);
    }
    
    private BlocResult(int code, Object value) {
        this.code = code;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public boolean hasReturnValue() {
        return isSuccess() && value != VOID;
    }

    public Object getReturnValue() {
        return hasReturnValue() ? value : null;
    }

    public Throwable getFailCause() {
        // Each failing factory stores a Throwable or null in the slot, which keeps this cast
        // valid.
        return isSuccess() ? null : (Throwable) value;
    }

    public boolean isSuccess() {
        return code == ResultCode.SUCCESS.getCode();
    }
}
