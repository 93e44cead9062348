/*
 * Result handler that converts a return value into protocol-ready form through Normalizer; one
 * shared instance holds no state.
 */
package com.nhncorp.lucy.bloc.core.params;

import com.nhncorp.lucy.bloc.core.protocol.ProtocolSpec;

public final class NormalizeResultHandler implements ResultHandler {
    
    public static final NormalizeResultHandler INSTANCE = new NormalizeResultHandler();

    private NormalizeResultHandler() {
    }

    @Override
    public Object handle(ProtocolSpec spec, Object object) throws Exception {
        return Normalizer.normalize(spec, object);
    }

}
