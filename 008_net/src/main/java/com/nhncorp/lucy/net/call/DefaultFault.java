package com.nhncorp.lucy.net.call;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * A default {@link Fault} implementation. The forms without a code take {@link #DEFAULT_CODE}, a
 * number, as readers parse the code. A Throwable gives its message and, as detail, a map holding its
 * printed stack trace under "stacktrace", which {@code DefaultInvocationFuture.get()} reads back.
 */
public class DefaultFault implements Fault {

	private static final long serialVersionUID = -2203596284711012870L;

	public static final String DEFAULT_CODE = "500";

	private final String code;
	private final String message;
	private final Object detail;

	public DefaultFault(String code, String message, Object detail) {
		this.code = code;
		this.message = message;
		this.detail = detail;
	}

	public DefaultFault(String message) {
		this(DEFAULT_CODE, message, null);
	}

	public DefaultFault(Throwable cause) {
		this(DEFAULT_CODE, String.valueOf(cause.getMessage()), stackTraceDetail(cause));
	}

	private static Map<String, Object> stackTraceDetail(Throwable cause) {
		StringWriter trace = new StringWriter();
		cause.printStackTrace(new PrintWriter(trace));
		Map<String, Object> detail = new HashMap<String, Object>();
		detail.put("stacktrace", trace.toString());
		return detail;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public Object getDetail() {
		return detail;
	}

	@Override
	public String toString() {
		return "fault: " + code + " " + message;
	}
}
