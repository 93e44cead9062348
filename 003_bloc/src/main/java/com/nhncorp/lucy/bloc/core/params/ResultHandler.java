/*
 * Contract for post-processing an invocation's return value under a protocol spec.
 */
package com.nhncorp.lucy.bloc.core.params;

import com.nhncorp.lucy.bloc.core.protocol.ProtocolSpec;

public interface ResultHandler {
    
    Object handle(ProtocolSpec spec, Object object) throws Exception;

}
