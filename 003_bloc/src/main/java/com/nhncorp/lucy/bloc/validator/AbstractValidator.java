/*
 * Base for validators: a no-op init, a comma-joined list formatter used in messages and XML, and a
 * default XML attribute carrying the simple class name.
 */
package com.nhncorp.lucy.bloc.validator;

import com.nhncorp.lucy.bloc.Validator;

import java.util.List;

public abstract class AbstractValidator implements Validator {

	@Override
	public void init(String... params) throws Exception {
	}

	protected String toString(List<?> something) {
		// Null or empty lists give ""; a list of 1 and 2 gives "1, 2" once the trailing separator
		// is trimmed.
		if (something == null || something.isEmpty()) {
			return "";
		}

		StringBuilder builder = new StringBuilder();
		for (Object element : something) {
			builder.append(element == this ? "(this Collection)" : element).append(", ");
		}
		builder.setLength(builder.length() - ", ".length());

		return builder.toString();
	}

	public String toXML() {
	    return "validator=\"" + getClass().getSimpleName() + "\"";
	}

}
