/*
 * Contract for turning an invocation's argument array into the array to use under a protocol spec;
 * implementations may reject arguments with ParameterException or
 * ParameterValidationFailException.
 */
package com.nhncorp.lucy.bloc.core.params;

import com.nhncorp.lucy.bloc.core.processor.ParameterException;
import com.nhncorp.lucy.bloc.core.processor.ParameterValidationFailException;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolSpec;

public interface ParameterHandler {
    
    Object[] process(ProtocolSpec spec, Object[] params) throws ParameterException, ParameterValidationFailException;

}
