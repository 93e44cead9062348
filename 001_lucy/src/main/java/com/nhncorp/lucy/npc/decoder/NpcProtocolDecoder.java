package com.nhncorp.lucy.npc.decoder;

import external.org.apache.mina.filter.codec.ProtocolDecoderOutput;
import external.org.apache.mina.filter.codec.statemachine.DecodingState;
import external.org.apache.mina.filter.codec.statemachine.DecodingStateProtocolDecoder;

import java.util.List;

/**
 * Decodes NPC frames into {@link com.nhncorp.lucy.npc.DefaultNpcMessage}s with
 * {@link NpcProtocolDecodingState}. An instance keeps the state of one session.
 */
public class NpcProtocolDecoder extends DecodingStateProtocolDecoder {

    public NpcProtocolDecoder() {
        super(new NpcProtocolDecodingState() {
            @Override
            protected DecodingState finishDecode(List<Object> childProducts, ProtocolDecoderOutput out)
                throws Exception {
                for (Object message : childProducts) {
                    out.write(message);
                }
                return null;
            }
        });
    }
}
