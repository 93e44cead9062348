/*
 * Result handler that returns the value unchanged and ignores the spec; one shared instance serves
 * all callers.
 */
package com.nhncorp.lucy.bloc.core.params;

import com.nhncorp.lucy.bloc.core.protocol.ProtocolSpec;

public final class NullResultHandler implements ResultHandler {
    
    public static final NullResultHandler INSTANCE = new NullResultHandler();
    
    private  NullResultHandler() {
    }

    @Override
    public Object handle(ProtocolSpec spec, Object object) throws Exception {
        return object;
    }

}
