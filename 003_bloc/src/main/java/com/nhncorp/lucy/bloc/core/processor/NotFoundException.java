/*
 * Lookup failure whose code says which level of the path was not found: module, resource or
 * procedure.
 */
package com.nhncorp.lucy.bloc.core.processor;

public class NotFoundException extends InvocationFailException {

    private static final long serialVersionUID = 2393907322640276484L;

    public NotFoundException(ResultCode code) {
        super(code);
    }
    
}
