package com.nhncorp.lucy.hessian;

import com.nhncorp.lucy.net.call.Call;
import com.nhncorp.lucy.net.call.Reply;
import com.nhncorp.lucy.npc.DefaultNpcMessage;
import com.nhncorp.lucy.npc.NpcMessage;

import external.org.apache.mina.common.IoBuffer;
import external.org.apache.mina.common.IoFilterAdapter;
import external.org.apache.mina.common.IoSession;
import external.org.apache.mina.common.WriteRequest;
import external.org.apache.mina.filter.codec.ProtocolDecoderException;

import java.nio.charset.Charset;

/**
 * Turns the payload of an NPC message from Hessian bytes into a Call, Reply or message array when
 * it is received, and back into bytes when it is written. The payload is replaced in the same
 * message; the payload charset of the message is used both ways.
 */
public class HessianCodecFilter extends IoFilterAdapter {

    private static final byte HESSIAN_CALL = 'c';
    private static final byte HESSIAN_REPLY = 'r';
    private static final byte HESSIAN_MESSAGE = 'm';

    /**
     * Both keep no state between messages, so sessions share them.
     */
    private final HessianMessageDecoder decoder = new HessianMessageDecoder();
    private final HessianMessageEncoder encoder = new HessianMessageEncoder();

    public HessianCodecFilter() {
    }

    @Override
    public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception {
        DefaultNpcMessage npcMessage = (DefaultNpcMessage) message;
        Object payload = npcMessage.getUnsafePayload();

        if (payload instanceof IoBuffer) {
            npcMessage.setPayload(decode(npcMessage, (IoBuffer) payload));
        }

        nextFilter.messageReceived(session, npcMessage);
    }

    private Object decode(NpcMessage message, IoBuffer payload) throws ProtocolDecoderException {
        if (!payload.hasRemaining()) {
            throw new ProtocolDecoderException("Empty Hessian message.");
        }

        Charset charset = message.getPayloadCharset();
        // The first byte tells the message type and is read again by the decoder.
        byte type = payload.get(payload.position());
        switch (type) {
            case HESSIAN_CALL:
                return decoder.decodeCall(message.getNamespace(), payload, charset);
            case HESSIAN_REPLY:
                return decoder.decodeReply(payload, charset);
            case HESSIAN_MESSAGE:
                return decoder.decodeMessage(payload, charset);
            default:
                throw new ProtocolDecoderException("Invalid Hessian message type. (Call/Reply/Message): 0x"
                    + Integer.toHexString(type & 0xFF));
        }
    }

    @Override
    public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
        Object message = writeRequest.getMessage();

        if (message instanceof DefaultNpcMessage) {
            DefaultNpcMessage npcMessage = (DefaultNpcMessage) message;
            Object payload = npcMessage.getUnsafePayload();
            Charset charset = npcMessage.getPayloadCharset();

            if (payload instanceof Call) {
                npcMessage.setPayload(encoder.encode((Call) payload, charset));
            } else if (payload instanceof Reply) {
                npcMessage.setPayload(encoder.encode((Reply) payload, charset));
            } else if (payload instanceof Object[]) {
                npcMessage.setPayload(encoder.encode(payload, charset));
            }
        }

        nextFilter.filterWrite(session, writeRequest);
    }
}
