/*
 * Throws ValidationException for null and returns true for every other value, including empty
 * strings and empty collections.
 */
package com.nhncorp.lucy.bloc.validator;

import com.nhncorp.lucy.bloc.core.validation.ValidationException;

public class Required extends AbstractValidator {
    
    @Override
    public boolean validate(Object object) {
        if (object == null) {
            throw new ValidationException("required field is not specified");
        } else {
            return true;
        }
    }

	@Override
	public String toXML() {
	    return "required=\"true\"";
	}
	
	@Override
	public String toString() {
	    return "REQUIRED";
	}
	
}
