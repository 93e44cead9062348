/*
 * Holds the target object name, method name and parameters of a remote call in mutable fields;
 * setParameters wraps the given array in an unmodifiable list, and validate rejects a name that is
 * set but empty.
 */
package com.nhncorp.lucy.net.call;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A default {@link Call} implementation. The parameter list is never null: no parameters, or a null
 * array, give an empty list.
 */
public class DefaultCall implements Call {

	private static final long serialVersionUID = 4019215245284358373L;

	private String objectName;
	private String methodName;
	private List<Object> parameters = Collections.emptyList();

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public List<Object> getParameters() {
		return parameters;
	}

	public void setParameters(Object... parameters) {
		if (parameters == null) {
			this.parameters = Collections.emptyList();
		} else {
			// Arrays.asList is backed by the array, so later writes to that array show through
			// this view.
			this.parameters = Collections.unmodifiableList(Arrays.asList(parameters));
		}
	}

	/**
	 * A null name passes; only the empty string fails.
	 */
	public void validate() {
		if (objectName != null && objectName.length() == 0) {
			throw new IllegalStateException("objectName is empty.");
		}
		if (methodName != null && methodName.length() == 0) {
			throw new IllegalStateException("methodName is empty.");
		}
	}

	@Override
	public String toString() {
		// For object svc, method echo and parameter a this gives "call: svc.echo[a]".
		return "call: " + objectName + '.' + methodName + parameters;
	}
}
