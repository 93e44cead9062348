/*
 * Accepts null or a String that fully matches at least one compiled pattern, and throws
 * ValidationException for anything else, including non-String input.
 */
package com.nhncorp.lucy.bloc.validator;

import com.nhncorp.lucy.bloc.core.validation.ValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regex extends AbstractValidator {

	/**
	 * init appends to this list rather than replacing it, so calling init twice keeps the patterns
	 * from both calls.
	 */
	private List<Pattern> patterns = new ArrayList<Pattern>();

	public Regex() {
		super();
	}

	public Regex(String... expected) {
	    init(expected);
	}

	@Override
	public void init(String... expressions) {
		for (String expression : expressions) {
			// Pattern.compile throws PatternSyntaxException for a malformed expression, so a bad
			// pattern fails at init and not during validation.
			patterns.add(Pattern.compile(expression));
		}
	}

	@Override
	public boolean validate(Object object) {
		if (object == null) {
			return true;
		} else if (!(object instanceof String)) {
			throw new ValidationException("invalid type for regex validator '" + object + "'");
		}

		String target = (String) object;

		for (Pattern pattern : patterns) {
			Matcher matcher = pattern.matcher(target);
			// matches requires the whole string to match: the pattern "a+" rejects "baa" even
			// though a find would succeed.
			if (matcher.matches()) {
				return true;
			}
		}

		throw new ValidationException("target '" + object + "' is invalid for regex " + patterns);
	}

	@Override
	public String toXML() {
	    return "regex=\"" + toString(patterns) + "\"";
	}
	
	@Override
	public String toString() {
	    return "REGEX " + toString(patterns);
	}
}
