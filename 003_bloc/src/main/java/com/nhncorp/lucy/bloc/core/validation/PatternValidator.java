/*
 * Accepts null or a String that fully matches at least one of its regular expressions, and throws
 * ValidationException for any other value. Expressions are compiled in init and tried in insertion
 * order.
 */
package com.nhncorp.lucy.bloc.core.validation;

import com.nhncorp.lucy.bloc.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternValidator implements Validator {

    private List<Pattern> patterns = new ArrayList<Pattern>();

    public PatternValidator() {
    }

    public PatternValidator(String... expected) {
        init(expected);
    }

    /**
     * Appends to the existing list, so calling init twice keeps the earlier patterns; a malformed
     * expression throws PatternSyntaxException from Pattern.compile.
     */
    public void init(String... expressions) {
        for (String expression : expressions) {
            patterns.add(Pattern.compile(expression));
        }
    }

    public boolean validate(Object object) {

        if (object == null) {
            return true;
        }

        if (!(object instanceof String)) {
            throw new ValidationException("invalid type for regex validator '" + object + "'");
        }

        String target = (String) object;
        for (Pattern pattern : patterns) {
            Matcher matcher = pattern.matcher(target);
            // matches requires the whole string to match, so the pattern "a" rejects "ab".
            if (matcher.matches()) {
                return true;
            }
        }

        // Also reached when no patterns were added, so every non-null String then fails.
        throw new ValidationException("target '" + object + "' is invalid for regex " + patterns);
    }
    
    public String toXML() {
        return "regex=\"" + toString(patterns) + "\"";
    }

    public String toString() {
        return "REGEX " + toString(patterns);
    }
    
    /**
     * Joins elements with ", " and trims the trailing separator; a null or empty list gives an
     * empty string.
     */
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
}
