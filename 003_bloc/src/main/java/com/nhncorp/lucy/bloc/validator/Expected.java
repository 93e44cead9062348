/*
 * Accepts null or a String equal to one of the values passed to init. Any other input, including
 * non-String types, throws ValidationException.
 */
package com.nhncorp.lucy.bloc.validator;

import com.nhncorp.lucy.bloc.core.validation.ValidationException;

import java.util.Arrays;
import java.util.List;

public class Expected extends AbstractValidator {
    private List<String> valueList;
    
    public Expected() {
        super();
    }
    
    public Expected(String... params) {
        init(params);
    }
    
    @Override
    public void init(String... params) {
        // Arrays.asList wraps the params array as a fixed-size list; init with no values makes
        // every non-null string fail.
        valueList = Arrays.asList(params);
    }
    
    @Override
    public boolean validate(Object object) throws Exception {
        // Null passes here; rejecting null is what Required does.
        if (object == null) {
            return true;
        }
        if (!(object instanceof String)) {
            throw new ValidationException("invalid type for expected validator '" + object + "'");
        }
        String value = (String) object;
        // contains uses equals, so matching is exact and case-sensitive: with "A" and "B" allowed,
        // "a" is rejected.
        if (valueList.contains(value)) {
        	return true;
        } else {
        	throw new ValidationException("target '" + object + "' is not in " + valueList);
        }
    }
    
	@Override
	public String toXML() {
	    return "expected=\"" + valueList + "\"";
	}
	
	@Override
	public String toString() {
		return "EXPECTED " + valueList;
	}
}
