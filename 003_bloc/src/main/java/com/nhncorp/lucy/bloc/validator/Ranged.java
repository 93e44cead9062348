/*
 * Checks values against one or more interval expressions such as "[1~10]" or "(0~)", passing when
 * any interval holds. init parses each parameter with PATTERN into a RangeValidatorElement and
 * keeps the raw strings for messages and XML. validate first reduces the input to a number through
 * target: strings become their length, collections and maps their size, arrays their length, and
 * byte streams their available count. Each element then compares that number with its bounds,
 * choosing a comparison by the boxed numeric type. The first interval that holds returns true; if
 * none does, a ValidationException lists them all.
 */
package com.nhncorp.lucy.bloc.validator;

import com.nhncorp.lucy.bloc.core.clazz.TypeUtils;
import com.nhncorp.lucy.bloc.core.validation.ValidationException;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Ranged extends AbstractValidator {
	/**
	 * Group 1 is an optional "[" or "(", group 2 the lower bound, group 3 the upper bound, and
	 * group 4 an optional "]" or ")". For "(0~100]" the groups are "(", "0", "100" and "]".
	 * Without brackets, as in "1~5", both ends are inclusive, and an empty side such as "~5"
	 * leaves that side unbounded.
	 */
	static final Pattern PATTERN = Pattern.compile("([\\[\\(]?)([\\-?\\w\\.]*)~([\\-?\\w\\.]*)([\\]\\)]?)");

	/**
	 * Raw parameter strings, kept in the same order as the parsed elements and used only for
	 * messages and XML.
	 */
	private List<String> expressions;
	private List<RangeValidatorElement> validators;

	public Ranged() {
		super();
	}

	public Ranged(String... params) {
	    init(params);
	}

	@Override
	public void init(String... params) {
		// At least one range expression is required.
		if (params == null || params.length == 0) {
			throw new ValidationException("invalid parameter number for " + this);
		}

		// Elements are built in a local list and assigned only after every expression parses, so a
		// malformed one throws and leaves the fields as they were.
		List<RangeValidatorElement> validators = new LinkedList<RangeValidatorElement>();
		for (String param : params) {
			validators.add(new RangeValidatorElement(param));
		}

		this.validators = validators;
		this.expressions = Arrays.asList(params);
	}

	@Override
	public boolean validate(Object object) {
		Object target = target(object);
		// Null input reduces to null and passes, so absence is left to Required.
		if (target == null) {
			return true;
		}

		for (RangeValidatorElement validator : validators) {
			if (validator.validate(target)) {
				return true;
			}
		}

		// The message shows the reduced value only when target produced a new object. The
		// seven-character string "abcdefg" checked against [1~5] is reported as 'abcdefg:7', while
		// a number is shown once.
		throw new ValidationException("target '" + object + (object == target ? "" : ":" + target) + "' is out of range " + toString(expressions));
	}
	
    protected Object target(Object object) {
    	if (object == null) {
    		return null;
    	} else if (TypeUtils.isNumber(object.getClass())) {
    		return object;
    	} else if (String.class.isInstance(object)) {
            return ((String) object).length();
        } else if (Collection.class.isInstance(object)) {
        	return ((Collection<?>) object).size();
        } else if (Map.class.isInstance(object)) {
        	return ((Map<?, ?>) object).size();
        } else if (object.getClass().isArray()) {
            return Array.getLength(object);
        } else if (object instanceof ByteArrayInputStream) {
    		// available counts only unread bytes, so a partly consumed stream measures less than
    		// its full size.
    		return ((ByteArrayInputStream)object).available();
    	} else {
            // Any type not listed above cannot be reduced to a number and is rejected with
            // ValidationException.
            throw new ValidationException("invalid type '" + object.getClass() + "' for " + this);
        }
	}
	
	@Override
	public String toXML() {
		return "range=\"" + toString(expressions) + "\"";
	}
	
	@Override
	public String toString() {
		return "RANGE " + toString(expressions);
	}

	/**
	 * One parsed interval. A side left empty in the expression stays unspecified, and its check
	 * always returns true.
	 */
	private class RangeValidatorElement {
		private String expression;
		private String fromRange;
		private String toRange;
		private boolean fromSpecified;
		private boolean toSpecified;
		private boolean fromExclusive;
		private boolean toExclusive;

		public RangeValidatorElement(String expression) {
			Matcher matcher = parseExpression(expression);

			String range = matcher.group(2);
			if (range != null && range.length() > 0) {
				fromSpecified = true;
				String exclusive = matcher.group(1);
				// When no bracket is written, group 1 matches the empty string rather than null,
				// so the lower bound is inclusive.
				fromExclusive = exclusive != null ? exclusive.equals("(") : false;
				fromRange = range;
			}

			range = matcher.group(3);
			if (range != null && range.length() > 0) {
				toSpecified = true;
				String exclusive = matcher.group(4);
				// Likewise, a missing closing bracket leaves the upper bound inclusive.
				toExclusive = exclusive != null ? exclusive.equals(")") : false;
				toRange = range;
			}
			this.expression = expression;
		}

		Matcher parseExpression(String expression){
			Matcher matcher = PATTERN.matcher(expression);
			if (!matcher.matches()) {
				throw new ValidationException("invalid parameter for range validator " + expression);
			}		
			return matcher;
		}
		
		/**
		 * Bounds are parsed from their strings on every call with a parser matching the boxed
		 * type. A bound like "1.5" works for Float and Double targets, but for Integer, Short and
		 * Byte targets Integer.parseInt throws NumberFormatException. A Number subclass not listed
		 * throws IllegalArgumentException, and a non-Number, non-String value simply fails this
		 * interval.
		 */
		public boolean validate(Object object) {
			if (object instanceof String) {
				String targetString = (String) object;
				return isFromExclusive(targetString) && isToExclusive(targetString);
			} else if (object instanceof Number) {
				if (object instanceof Float) {
					float targetValue = ((Number) object).floatValue();
					return isFromExclusive(targetValue) && isToExclusive(targetValue);
				} else if (object instanceof Double) {
					double targetValue = ((Number) object).doubleValue();
					return isFromExclusive(targetValue) && isToExclusive(targetValue);
				} else if (object instanceof Long) {
					long targetValue = ((Number) object).longValue();
					return isFromExclusive(targetValue) && isToExclusive(targetValue);
				} else if (object instanceof Integer) {
					int targetValue = ((Number) object).intValue();
					return isFromExclusive(targetValue) && isToExclusive(targetValue);
				} else if (object instanceof Short) {
					short targetValue = ((Number) object).shortValue();
					return isFromExclusive(targetValue) && isToExclusive(targetValue);
				} else if (object instanceof Byte) {
					byte targetValue = ((Number) object).byteValue();
					return isFromExclusive(targetValue) && isToexclusive(targetValue);
				} else {
					throw new IllegalArgumentException("not supported type " + object.getClass());
				}
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return expression;
		}

		boolean isFromExclusive(String targetString) {
			if (!fromSpecified) {
				return true;
			}

			return fromExclusive ? fromRange.compareTo(targetString) > 0 : fromRange.compareTo(targetString) >= 0;
		}

		boolean isToExclusive(String targetString) {
			if (!toSpecified) {
				return true;
			}

			return toExclusive ? toRange.compareTo(targetString) < 0 : toRange.compareTo(targetString) <= 0;
		}

		boolean isFromExclusive(float targetValue) {
			if (!fromSpecified) {
				return true;
			}

			// With "(0~1]", the float 0.0 fails because 0 > 0 is false, while 1.0 passes because 1
			// > 0 and 1 <= 1.
			return fromExclusive ? targetValue > Float.parseFloat(fromRange) : targetValue >= Float.parseFloat(fromRange);
		}

		boolean isToExclusive(float targetValue) {
			if (!toSpecified) {
				return true;
			}

			return toExclusive ? targetValue < Float.parseFloat(toRange) : targetValue <= Float.parseFloat(toRange);
		}

		boolean isFromExclusive(double targetValue) {
			if (!fromSpecified) {
				return true;
			}

			return fromExclusive ? targetValue > Double.parseDouble(fromRange) : targetValue >= Double.parseDouble(fromRange);
		}

		boolean isToExclusive(double targetValue) {
			if (!toSpecified) {
				return true;
			}

			return toExclusive ? targetValue < Double.parseDouble(toRange) : targetValue <= Double.parseDouble(toRange);
		}

		boolean isFromExclusive(long targetValue) {
			if (!fromSpecified) {
				return true;
			}

			// Long targets use Long.parseLong, so bounds outside int range work here; a bound with
			// a decimal point throws NumberFormatException.
			return fromExclusive ? targetValue > Long.parseLong(fromRange) : targetValue >= Long.parseLong(fromRange);
		}

		boolean isToExclusive(long targetValue) {
			if (!toSpecified) {
				return true;
			}

			return toExclusive ? targetValue < Long.parseLong(toRange) : targetValue <= Long.parseLong(toRange);
		}

		boolean isFromExclusive(int targetValue) {
			if (!fromSpecified) {
				return true;
			}

			// With "[1~10)", the int 10 fails because 10 < 10 is false, while 9 passes both
			// checks.
			return fromExclusive ? targetValue > Integer.parseInt(fromRange) : targetValue >= Integer.parseInt(fromRange);
		}

		boolean isToExclusive(int targetValue) {
			if (!toSpecified) {
				return true;
			}

			return toExclusive ? targetValue < Integer.parseInt(toRange) : targetValue <= Integer.parseInt(toRange);
		}

		boolean isFromExclusive(short targetValue) {
			if (!fromSpecified) {
				return true;
			}

			// The short is widened to int and the bound is parsed as an int, so a bound beyond
			// short range still parses: "~40000" accepts every short.
			return fromExclusive ? targetValue > Integer.parseInt(fromRange) : targetValue >= Integer.parseInt(fromRange);
		}

		boolean isToExclusive(short targetValue) {
			if (!toSpecified) {
				return true;
			}

			return toExclusive ? targetValue < Integer.parseInt(toRange) : targetValue <= Integer.parseInt(toRange);
		}

		boolean isFromExclusive(byte targetValue) {
			if (!fromSpecified) {
				return true;
			}

			// Same widening as for short: the byte target is compared as an int against an
			// int-parsed bound.
			return fromExclusive ? targetValue > Integer.parseInt(fromRange) : targetValue >= Integer.parseInt(fromRange);
		}

		boolean isToexclusive(byte targetValue) {
			if (!toSpecified) {
				return true;
			}

			return toExclusive ? targetValue < Integer.parseInt(toRange) : targetValue <= Integer.parseInt(toRange);
		}

	}
}
