/*
 * Turns one received, fully buffered payload into a Hessian call, reply or message and stores it
 * as the payload of the NpcMessage that the context already holds. The overloads that take a
 * context read its buffer list and message; the list is joined into one ByteBuffer by
 * ByteBufferUtils.combineAllBuffers. For a secure server, the joined bytes are first decrypted
 * through the given LightWeightSecureNpcProcessor. All paths end in the ByteBuffer overload, which
 * picks the decoder from the first payload byte. The context creates its buffer list only when it
 * enters READ_AND_DECODING, so it must have reached that state before it is passed in.
 */
package com.nhncorp.lucy.npc.connector.lightweight;

import com.nhncorp.lucy.hessian.HessianMessageDecoder;
import com.nhncorp.lucy.net.call.Call;
import com.nhncorp.lucy.net.call.Reply;
import com.nhncorp.lucy.npc.DefaultNpcMessage;
import com.nhncorp.lucy.npc.IllegalProtocolException;
import com.nhncorp.lucy.npc.NpcMessage;
import com.nhncorp.lucy.npc.util.ByteBufferUtils;

import external.org.apache.mina.common.IoBuffer;
import external.org.apache.mina.filter.codec.ProtocolDecoderException;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;

public class LightWeightHessianDecoder implements Runnable {

    public static final byte HESSIAN_CALL = 'c';
    public static final byte HESSIAN_REPLY = 'r';
    public static final byte HESSIAN_MESSAGE ='m';

    /**
     * Plain path with no decryption: the context's buffer list and message are passed to the list
     * overload.
     */
    public static NpcMessage decode(DecodingMessageQueueContext messageQueueContext) throws IllegalProtocolException {
        List<ByteBuffer> bufferList = messageQueueContext.getWillDecodeBuffer();
        DefaultNpcMessage npcMessage = messageQueueContext.getNpcMessage();
        return decode(bufferList, npcMessage);
    }

    /**
     * When isCallForSecureNpcServer is false, secureNpcProcessor is never read and may be null.
     */
    public static NpcMessage decode(DecodingMessageQueueContext messageQueueContext, boolean isCallForSecureNpcServer, 
            LightWeightSecureNpcProcessor secureNpcProcessor) throws IllegalProtocolException {
        List<ByteBuffer> bufferList = messageQueueContext.getWillDecodeBuffer();
        ByteBuffer bufferThatWillBeDecoded = ByteBufferUtils.combineAllBuffers(bufferList);

        DefaultNpcMessage npcMessage = messageQueueContext.getNpcMessage();
        if (isCallForSecureNpcServer) {
            if (secureNpcProcessor == null) {
                throw new IllegalProtocolException("secureProcessor is not defined.");
            }

            ByteBuffer decryptedBuffer;
            try {
                // The decryptor gets the combined bytes wrapped as an IoBuffer along with the
                // message whose header was already filled in.
                IoBuffer decryptedIoBuffer = secureNpcProcessor.decrypt(IoBuffer.wrap(bufferThatWillBeDecoded),
                        npcMessage);
                decryptedBuffer = decryptedIoBuffer.buf();
            } catch (Exception e) {
                // Any failure in decryption, checked or unchecked, reaches the caller as
                // IllegalProtocolException.
                throw new IllegalProtocolException("Message cannot be decrypted", e);
            }
            bufferThatWillBeDecoded = decryptedBuffer;
        }

        return decode(bufferThatWillBeDecoded, npcMessage);
    }

    /**
     * Mutates and returns the same npcMessage instance that was passed in; only its payload
     * changes.
     */
    public static NpcMessage decode(ByteBuffer byteBuffer, DefaultNpcMessage npcMessage) throws IllegalProtocolException {
        // Peeks at the type byte without consuming it, so the Hessian decoder below still sees it;
        // on an empty buffer get() throws BufferUnderflowException.
        byteBuffer.mark();
        final byte messageType = byteBuffer.get();
        byteBuffer.reset();

        // Example: a payload whose first byte is 'r' goes to decodeReply, while any byte other
        // than 'c', 'm' or 'r' is rejected.
        switch (messageType) {
        case HESSIAN_CALL:
            // Only calls use the namespace from the decoded header, which is passed through to the
            // Hessian call decoder.
            Call call = decodeCall(npcMessage.getNamespace(), byteBuffer, npcMessage.getPayloadCharset());
            npcMessage.setPayload(call);
            return npcMessage;
        case HESSIAN_MESSAGE:
            Object[] messageArgs = decodeMessage(byteBuffer, npcMessage.getPayloadCharset());
            npcMessage.setPayload(messageArgs);
            return npcMessage;
        case HESSIAN_REPLY:
            Reply reply = decodeReply(byteBuffer, npcMessage.getPayloadCharset());
            npcMessage.setPayload(reply);
            return npcMessage;
        default:
            throw new IllegalProtocolException(new ProtocolDecoderException(
                    "Invalid Hessian message type. (Call/Reply/Message)"));
        }
    }

    public static NpcMessage decode(List<ByteBuffer> byteBufferList,  DefaultNpcMessage npcMessage) throws IllegalProtocolException {
        ByteBuffer bufferThatWillBeDecoded = ByteBufferUtils.combineAllBuffers(byteBufferList);
        return decode(bufferThatWillBeDecoded, npcMessage);
    }

    /**
     * Each helper creates a new HessianMessageDecoder per message and rethrows
     * ProtocolDecoderException as IllegalProtocolException.
     */
    private static Reply decodeReply(ByteBuffer byteBuffer, Charset charset)
            throws IllegalProtocolException {
        HessianMessageDecoder messageDecoder = new HessianMessageDecoder();
        try {
            return messageDecoder.decodeReply(IoBuffer.wrap(byteBuffer), charset);
        } catch (ProtocolDecoderException e) {
            throw new IllegalProtocolException(e);
        }
    }

    private static Call decodeCall(String namespace, ByteBuffer byteBuffer, Charset charset)
            throws IllegalProtocolException {
        HessianMessageDecoder messageDecoder = new HessianMessageDecoder();
        try {
            return messageDecoder.decodeCall(namespace, IoBuffer.wrap(byteBuffer), charset);
        } catch (ProtocolDecoderException e) {
            throw new IllegalProtocolException(e);
        }
    }
    
    private static Object[] decodeMessage(ByteBuffer byteBuffer, Charset charset)
    throws IllegalProtocolException {
    HessianMessageDecoder messageDecoder = new HessianMessageDecoder();
    try {
        return messageDecoder.decodeMessage(IoBuffer.wrap(byteBuffer), charset);
    } catch (ProtocolDecoderException e) {
        throw new IllegalProtocolException(e);
    }
}

    public void run() {

    }
}
