/*
 * Turns a remote failure into a local exception holding a code, message and detail, and extends
 * both stack-trace printers to append those remote values after the local trace.
 */
package com.nhncorp.lucy.net.invoker.exception;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * 원격에서 발생한 예외의 code, message, detail을 담아 던지는 exception.
 * 
 */
public class InvocationTargetException extends InvocationException {

    private static final long serialVersionUID = 7911327937086670771L;

    private final String code;

    /**
     * Holds the remote message; getMessage is overridden to return this field rather than anything
     * kept by the superclass.
     */
    private final String message;
    private final String detail;

    public InvocationTargetException(String code, String message) {
        this(code, message, null);
    }

    public InvocationTargetException(String code, String message, String detail) {
        if (code == null) {
            throw new NullPointerException("code");
        }

        if (message == null) {
            throw new NullPointerException("message");
        }

        this.code = code;
        this.message = message;

        // With no detail given, detail falls back to code and message joined, so code "E01" and
        // message "fail" give "E01: fail"; getDetail is therefore never null.
        if (detail == null) {
            this.detail = getCompleteMessage(code, message);
        } else {
            this.detail = detail;
        }
    }

    private String getCompleteMessage(String code, String message) {
        return code + ": " + message;
    }

    public String getCode() {
        return this.code;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    public String getDetail() {
        return this.detail;
    }

    @Override
    public void printStackTrace(PrintStream stream) {
        // Locking the stream keeps the local trace and the two remote lines together when other
        // threads print to the same stream.
        synchronized (stream) {
            super.printStackTrace(stream);
            stream.println("Caused remote by: code=" + getCode() + ", message="
                    + getMessage());
            stream.println(getDetail());
        }
    }

    @Override
    public void printStackTrace(PrintWriter writer) {
        // Same locking and output as the PrintStream version, so both printers stay consistent.
        synchronized (writer) {
            super.printStackTrace(writer);
            writer.println("Caused remote by: code=" + getCode()
                    + ", message=" + getMessage());
            writer.println(getDetail());
        }
    }

}
