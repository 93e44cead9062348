/*
 * Accepts a value only if it is null or a String equal to one of the strings given to init, and
 * throws ValidationException otherwise.
 */
package com.nhncorp.lucy.bloc.core.validation;

import com.nhncorp.lucy.bloc.Validator;

import java.util.Arrays;
import java.util.List;

public class ExpectedValidator implements Validator {

    private List<String> valueList;

    public ExpectedValidator() {
    }

    public ExpectedValidator(String... params) {
        init(params);
    }

    /**
     * Must run before validate, which reads valueList; the list is a fixed-size view over the
     * params array.
     */
    public void init(String... params) {
        valueList = Arrays.asList(params);
    }

    public boolean validate(Object object) throws Exception {

        if (object == null) {
            return true;
        }

        if(!(object instanceof String)) {
            throw new ValidationException("invalid type for expected validator '" + object + "'");
        }
        
        String value = (String) object;
        
        // Membership uses equals, so matching is case-sensitive and "A" does not match "a".
        if(valueList.contains(value)) {
            return true;
        }

        throw new ValidationException("target '" + object + "' is not in " + valueList);
    }

    public String toXML() {
        return "expected=\"" + valueList + "\"";
    }

    public String toString() {
        return "EXPECTED " + valueList;
    }
}
