package com.nhncorp.lucy.common.util;

import java.util.List;

/**
 * <pre>
 * Appender interface for various object.
 * </pre>
 * 
 */
public interface ObjectAppender<T> {

	/**
	 * <pre>
	 * append current object to an object list.
	 * </pre>
	 * 
	 * @param array
	 *            current object list
	 */
	public T append(List<T> array);
}
