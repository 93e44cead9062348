package com.nhncorp.lucy.npc.decoder;

import external.org.apache.mina.common.IoBuffer;
import external.org.apache.mina.common.IoSession;
import external.org.apache.mina.filter.codec.ProtocolDecoderOutput;
import external.org.apache.mina.filter.codec.statemachine.DecodingState;
import external.org.apache.mina.filter.codec.statemachine.DecodingStateProtocolDecoder;

import java.util.List;

/**
 * Decodes NPC frames into {@link com.nhncorp.lucy.npc.DefaultNpcMessage}s with
 * {@link NpcProtocolDecodingState}. An instance keeps the state of one session.
 */
public class NpcProtocolDecoder extends DecodingStateProtocolDecoder {

    private final DecodingState state;

    public NpcProtocolDecoder() {
        this(new NpcProtocolDecodingState() {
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

    private NpcProtocolDecoder(DecodingState state) {
        super(state);
        this.state = state;
    }

    /**
     * Decodes every complete frame in the buffer; the state machine keeps the bytes of a partial
     * frame. A malformed frame resets the state machine, and the rest of its buffer is dropped.
     */
    @Override
    public void decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        try {
            while (in.hasRemaining()) {
                state.decode(in, out);
            }
        } catch (Exception e) {
            in.position(in.limit());
            throw e;
        }
    }
}
