package com.nhncorp.lucy.npc;

import com.nhncorp.lucy.npc.decoder.NpcProtocolDecoder;
import com.nhncorp.lucy.npc.encoder.NpcProtocolEncoder;

import external.org.apache.mina.common.IoSession;
import external.org.apache.mina.filter.codec.ProtocolCodecFactory;
import external.org.apache.mina.filter.codec.ProtocolDecoder;
import external.org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Codec factory of the NPC frame. The encoder keeps no state and is shared; each session gets its
 * own decoder, which holds the partly read frame.
 */
public class NpcProtocolCodecFactory implements ProtocolCodecFactory {

    private final ProtocolEncoder encoder = new NpcProtocolEncoder();

    public NpcProtocolCodecFactory() {
    }

    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
        return encoder;
    }

    public ProtocolDecoder getDecoder(IoSession session) throws Exception {
        return new NpcProtocolDecoder();
    }
}
