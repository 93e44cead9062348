package com.nhncorp.lucy.common.plugin;

/**
 * Checked lifecycle failure. The loader wraps any exception raised while loading a plug-in into a
 * LoaderException.
 */
public class PlugInException extends Exception {

	/**
	 * constructor
	 */
	public PlugInException() {
		super();
	}

	/**
	 * constructor
	 * 
	 * @param message
	 */
	public PlugInException(String message) {
		super(message);
	}

	/**
	 * constructor
	 * 
	 * @param message
	 * @param cause
	 */
	public PlugInException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * constructor
	 * 
	 * @param cause
	 */
	public PlugInException(Throwable cause) {
		super(cause);
	}

}
