/*
 * Checks that a value, or a size derived from it, falls inside at least one range expression such
 * as "[1~10]" or "(0~)". target turns strings, collections, maps, arrays and byte streams into
 * their lengths or sizes and passes numbers through. Each RangeValidatorElement parses one
 * expression into optional bounds and compares the target against them. init must run before
 * validate. A value passes if any element accepts it, and null always passes.
 */
package com.nhncorp.lucy.bloc.core.validation;

import com.nhncorp.lucy.bloc.Validator;
import com.nhncorp.lucy.bloc.core.clazz.TypeUtils;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RangeValidator implements Validator {

    // ( ) exclusive parenthesis
    // [ ] inclusive square bracket
    // an empty side of ~ is unbounded

    static final Pattern PATTERN = Pattern.compile("([\\[\\(]?)([\\-?\\w\\.]*)~([\\-?\\w\\.]*)([\\]\\)]?)");

    /**
     * Raw expressions, kept only to build error messages and the toXML and toString text.
     */
    private List<String> expressions;
    private List<RangeValidatorElement> validators;

    public RangeValidator() {
    }

    public RangeValidator(String... params) {
        init(params);
    }

    public void init(String... params) {

        // Null or empty parameters throw ValidationException, so after a successful init the
        // validator holds at least one range.
        if (params == null || params.length == 0) {
            throw new ValidationException("invalid parameter number for " + this);
        }

        List<RangeValidatorElement> validators = new LinkedList<RangeValidatorElement>();
        for (String param : params) {
            validators.add(new RangeValidatorElement(param));
        }

        // Fields are replaced only after every expression has parsed, so a bad expression leaves
        // any earlier configuration in place.
        this.validators = validators;
        this.expressions = Arrays.asList(params);
    }

    public boolean validate(Object object) {

        Object target = target(object);
        if (target == null) {
            return true;
        }

        // Ranges are alternatives: the first element that accepts the target ends the check.
        for (RangeValidatorElement validator : validators) {
            if (validator.validate(target)) {
                return true;
            }
        }

        // When the value was converted, both forms appear; "hello" against [1~3] reports
        // 'hello:5'.
        throw new ValidationException("target '" + object + (object == target ? "" : ":" + target) + "' is out of range " + toString(expressions));
    }

    /**
     * A String is measured by its length, so "42" is checked as 2, not 42.
     */
    protected Object target(Object object) {

        if (object == null) {
            return null;
        }

        // Numbers pass through unchanged; whether a given Number type is accepted here depends on
        // TypeUtils.isNumber.
        if (TypeUtils.isNumber(object.getClass())) {
            return object;
        }

        if (String.class.isInstance(object)) {
            return ((String) object).length();
        }

        if (Collection.class.isInstance(object)) {
            return ((Collection) object).size();
        }

        if (Map.class.isInstance(object)) {
            return ((Map) object).size();
        }

        if (object.getClass().isArray()) {
            return Array.getLength(object);
        }

        // available counts only bytes not yet read, so a partly consumed stream reports its
        // remaining length.
        if (object instanceof ByteArrayInputStream) {
            return ((ByteArrayInputStream) object).available();
        }

        // Unsupported types fail validation instead of passing.
        throw new ValidationException("invalid type '" + object.getClass() + "' for " + this);
    }
    
    public String toXML() {
        return "range=\"" + toString(expressions) + "\"";
    }

    public String toString() {
        return "RANGE " + toString(expressions);
    }
    
    protected String toString(List<?> something) {
        if (something == null || something.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (Object element : something) {
            builder.append(element == this ? "(this Collection)" : element).append(", ");
        }
        builder.setLength(builder.length() - 2);
        return builder.toString();
    }

    /**
     * Parses one range expression into optional lower and upper bounds, kept as text and parsed to
     * the target's numeric type on each comparison.
     */
    private class RangeValidatorElement {

        private String expression;
        private String fromRange;
        private String toRange;
        private boolean fromSpecified;
        private boolean toSpecified;
        private boolean fromExclusive;
        private boolean toExclusive;

        /**
         * Group 2 is the lower bound and group 3 the upper; an empty group leaves that side
         * unspecified and therefore unbounded. For "(0~10]", fromRange is "0" and exclusive, and
         * toRange is "10" and inclusive.
         */
        public RangeValidatorElement(String expression) {
            Matcher matcher = parseExpression(expression);
            String range = matcher.group(2);
            if (range != null && range.length() > 0) {
                this.fromSpecified = true;

                String exclusive = matcher.group(1);
                // An absent bracket makes the bound inclusive, because only "(" sets exclusivity;
                // "0~10" behaves like "[0~10]".
                this.fromExclusive = exclusive != null ? exclusive.equals("(") : false;

                this.fromRange = range;
            }

            range = matcher.group(3);
            if (range != null && range.length() > 0) {
                this.toSpecified = true;

                String exclusive = matcher.group(4);
                // Only ")" marks the upper bound exclusive; "]" or no bracket is inclusive.
                this.toExclusive = exclusive != null ? exclusive.equals(")") : false;

                this.toRange = range;
            }

            this.expression = expression;
        }

        /**
         * The whole expression must match, so "1-5" without a tilde throws ValidationException.
         * Bounds may hold letters or several dots, so a bad number such as "1.2.3" is caught only
         * when a comparison parses it.
         */
        Matcher parseExpression(String expression) {
            Matcher matcher = PATTERN.matcher(expression);
            if (!matcher.matches()) {
                throw new ValidationException("invalid parameter for range validator " + expression);
            }
            return matcher;

        }

        /**
         * Dispatches on the runtime type so that each bound is parsed at the matching width;
         * objects that are neither String nor Number get false.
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

                }

                // Other Number subclasses, such as BigDecimal or AtomicInteger, end here with
                // IllegalArgumentException rather than ValidationException.
                throw new IllegalArgumentException("not supported type " + object.getClass());
            }

            return false;
        }

        public String toString() {
            return this.expression;
        }

        boolean isFromExclusive(String targetString) {
            if (!this.fromSpecified) {
                return true;
            }

            return this.fromExclusive ? this.fromRange.compareTo(targetString) > 0 : this.fromRange.compareTo(targetString) >= 0;
        }

        boolean isToExclusive(String targetString) {
            if (!this.toSpecified) {
                return true;
            }

            return this.toExclusive ? this.toRange.compareTo(targetString) < 0 : this.toRange.compareTo(targetString) <= 0;
        }

        /**
         * Bounds are reparsed on every call, and float precision applies, so a bound of "0.1" is
         * compared as the nearest float.
         */
        boolean isFromExclusive(float targetValue) {
            if (!this.fromSpecified) {
                return true;
            }

            return this.fromExclusive ? targetValue > Float.parseFloat(this.fromRange) : targetValue >= Float.parseFloat(this.fromRange);
        }

        boolean isToExclusive(float targetValue) {
            if (!this.toSpecified) {
                return true;
            }

            return this.toExclusive ? targetValue < Float.parseFloat(this.toRange) : targetValue <= Float.parseFloat(this.toRange);
        }

        boolean isFromExclusive(double targetValue) {
            if (!this.fromSpecified) {
                return true;
            }

            return this.fromExclusive ? targetValue > Double.parseDouble(this.fromRange) : targetValue >= Double.parseDouble(this.fromRange);
        }

        boolean isToExclusive(double targetValue) {
            if (!this.toSpecified) {
                return true;
            }

            return this.toExclusive ? targetValue < Double.parseDouble(this.toRange) : targetValue <= Double.parseDouble(this.toRange);
        }

        /**
         * With an integral target, a bound such as "1.5" throws NumberFormatException here at
         * validate time, not in init.
         */
        boolean isFromExclusive(long targetValue) {
            if (!this.fromSpecified) {
                return true;
            }

            return this.fromExclusive ? targetValue > Long.parseLong(this.fromRange) : targetValue >= Long.parseLong(this.fromRange);
        }

        boolean isToExclusive(long targetValue) {
            if (!this.toSpecified) {
                return true;
            }

            return this.toExclusive ? targetValue < Long.parseLong(this.toRange) : targetValue <= Long.parseLong(this.toRange);
        }

        boolean isFromExclusive(int targetValue) {
            if (!this.fromSpecified) {
                return true;
            }

            // With "(0~10]" and target 10, 10 > 0 holds here and 10 <= 10 holds in isToExclusive,
            // so the element accepts.
            return this.fromExclusive ? targetValue > Integer.parseInt(this.fromRange) : targetValue >= Integer.parseInt(this.fromRange);
        }

        boolean isToExclusive(int targetValue) {
            if (!this.toSpecified) {
                return true;
            }

            return this.toExclusive ? targetValue < Integer.parseInt(this.toRange) : targetValue <= Integer.parseInt(this.toRange);
        }

        /**
         * Short and byte targets widen to int and are compared with int-parsed bounds, so a bound
         * of "1000" still works against a byte.
         */
        boolean isFromExclusive(short targetValue) {
            if (!this.fromSpecified) {
                return true;
            }

            return this.fromExclusive ? targetValue > Integer.parseInt(this.fromRange) : targetValue >= Integer.parseInt(this.fromRange);
        }

        boolean isToExclusive(short targetValue) {
            if (!this.toSpecified) {
                return true;
            }

            return this.toExclusive ? targetValue < Integer.parseInt(this.toRange) : targetValue <= Integer.parseInt(this.toRange);
        }

        boolean isFromExclusive(byte targetValue) {
            if (!this.fromSpecified) {
                return true;
            }

            return this.fromExclusive ? targetValue > Integer.parseInt(this.fromRange) : targetValue >= Integer.parseInt(this.fromRange);
        }

        boolean isToexclusive(byte targetValue) {
            if (!this.toSpecified) {
                return true;
            }

            return this.toExclusive ? targetValue < Integer.parseInt(this.toRange) : targetValue <= Integer.parseInt(this.toRange);
        }

    }

}
