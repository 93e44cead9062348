/*
 * Rejects only null, by throwing ValidationException; any non-null value passes, including an
 * empty string, and init ignores its parameters.
 */
package com.nhncorp.lucy.bloc.core.validation;

import com.nhncorp.lucy.bloc.Validator;

public class RequiredValidator implements Validator {

    public void init(String... params) throws Exception {
    }

    public boolean validate(Object target) {
        if (target == null) {
            throw new ValidationException("required field is not specified");
        }

        return true;
    }
    
    public String toXML() {
        return "required=\"true\"";
    }

    public String toString() {
        return "REQUIRED";
    }
}
