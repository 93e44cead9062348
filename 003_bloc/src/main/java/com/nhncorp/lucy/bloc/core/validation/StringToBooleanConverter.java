/*
 * Converts a string to true only when it equals the configured true value ignoring case, so "YES"
 * matches "yes" and null gives false.
 */
package com.nhncorp.lucy.bloc.core.validation;

public class StringToBooleanConverter extends Converter<String, Boolean> {

    private final String trueValue;

    public StringToBooleanConverter(String trueValue) {
        super(String.class, Boolean.class);
        this.trueValue = trueValue;
    }

    @Override
    public Boolean convert(String from) {
        return trueValue.equalsIgnoreCase(from);
    }

}
