package com.nhncorp.lucy.net.call;

/**
 * 호출되어야할 메소드 정보가 모호하거나 존재하지 않을 경우 발생하는 런타임 예외
 */

public class CallExecutorException extends RuntimeException{
	
	/**
	 * Unchecked, so lookups can fail without throws clauses. The fixed serialVersionUID keeps
	 * serialized instances readable while the class stays compatible.
	 */
	private static final long serialVersionUID = -4704313786449732243L;

	/**
	 * Constructor of <tt>CallExecutorException</tt>.
	 */
	public CallExecutorException() {
		super();
	}

	/**
	 * Constructor of <tt>CallExecutorException</tt>.
	 */
	public CallExecutorException(String message, Throwable cause) {
		super(message, cause);	
	}

    /**
     * Constructor of <tt>CallExecutorException</tt>.
     */
	public CallExecutorException(String message) {
		super(message);	
	}

	/**
	 * Constructor of <tt>CallExecutorException</tt>.
	 */
	public CallExecutorException(java.lang.Throwable cause) {
		super(cause);
	}
	
	
}
