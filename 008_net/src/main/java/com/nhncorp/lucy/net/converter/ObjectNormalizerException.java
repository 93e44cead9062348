package com.nhncorp.lucy.net.converter;

/**
 * ObjectNormalizer 변환 시도 중 발생하는 예외
 */

public class ObjectNormalizerException extends RuntimeException{
	
	/**
	 * Unchecked, so normalization failures propagate without throws clauses. The fixed
	 * serialVersionUID keeps serialized instances compatible while the class shape is unchanged.
	 */
	private static final long serialVersionUID = 921398431351641173L;

	/**
	 * Constructor of <tt>ObjectNormalizerException</tt>.
	 */
	public ObjectNormalizerException() {
		super();
	}

	/**
	 * Constructor of <tt>ObjectNormalizerException</tt>.
	 */
	public ObjectNormalizerException(String message, Throwable cause) {
		super(message, cause);	
	}

    /**
     * Constructor of <tt>ObjectNormalizerException</tt>.
     */
	public ObjectNormalizerException(String message) {
		super(message);	
	}

	/**
	 * Constructor of <tt>ObjectNormalizerException</tt>.
	 */
	public ObjectNormalizerException(java.lang.Throwable cause) {
		super(cause);
	}
	
	
}
