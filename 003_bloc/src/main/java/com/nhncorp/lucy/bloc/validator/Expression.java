/*
 * Returns true for null, for the strings "true" or "yes" in any letter case, and for Boolean.TRUE.
 * Every other value returns false rather than throwing.
 */
package com.nhncorp.lucy.bloc.validator;

public class Expression extends AbstractValidator {
    
    @Override
    public boolean validate(Object object) {
        if (object == null) {
            return true;
        } else if (object instanceof  String) {
            String target = (String) object;
            return "true".equalsIgnoreCase(target) || "yes".equalsIgnoreCase(target);
        } else {
            return object instanceof Boolean && (Boolean) object;
        }
    }

	@Override
	public String toXML() {
	    return "expression=\"true\"";
	}
	
	@Override
	public String toString() {
	    return "EXPRESSION";
	}
	
}
