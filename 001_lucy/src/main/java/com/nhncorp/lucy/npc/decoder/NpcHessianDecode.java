/*
 * Static helpers that turn one NPC-framed ByteBuffer into a Hessian Reply, or into an NpcMessage
 * whose payload is a Call. Each call runs the buffer through a per-thread NpcProtocolDecoder into
 * a per-thread ProtocolCodecSession. It then polls one decoded message from that session's output
 * queue and passes its payload to a per-thread HessianMessageDecoder. The ThreadLocals give each
 * thread its own decoders and session, so concurrent callers share no decoding state. Failures
 * from either stage reach the caller as ProtocolDecoderException.
 */
package com.nhncorp.lucy.npc.decoder;

import com.nhncorp.lucy.hessian.HessianMessageDecoder;
import com.nhncorp.lucy.net.call.Call;
import com.nhncorp.lucy.net.call.Reply;
import com.nhncorp.lucy.npc.DefaultNpcMessage;
import com.nhncorp.lucy.npc.NpcMessage;

import external.org.apache.mina.common.IoBuffer;
import external.org.apache.mina.filter.codec.ProtocolCodecSession;
import external.org.apache.mina.filter.codec.ProtocolDecoderException;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * NpcMessage에 담겨온 payload를 Call나 Reply로 Hessian Decoding 수행하여, 수행 결과물을
 * 반환하는 작업을 수행한다.
 */
public class NpcHessianDecode {
    
    /**
     * Protected so the class can be subclassed, as NpcHessianDecoder does. All the other members
     * are static.
     */
    protected NpcHessianDecode() {}
    
    /**
     * One NPC decoder per thread, created lazily on the first get().
     */
    private static final ThreadLocal<NpcProtocolDecoder> NPC_DECODER =new ThreadLocal<NpcProtocolDecoder>() {
        protected NpcProtocolDecoder initialValue() {
            return new NpcProtocolDecoder();
        }
    };
    
    private static final ThreadLocal<HessianMessageDecoder> HESSIAN_DECODER = new ThreadLocal<HessianMessageDecoder>() {
        protected HessianMessageDecoder initialValue() {
            return new HessianMessageDecoder();
        };
    };
    
    /**
     * Per-thread session whose decoder output queue receives the messages NPC_DECODER produces,
     * for the poll that follows each decode.
     */
    private static final ThreadLocal<ProtocolCodecSession> CODEC_SESSION =new ThreadLocal<ProtocolCodecSession>() {
        protected ProtocolCodecSession initialValue() {
            return new ProtocolCodecSession();
        };
    };

    // ============ Reply를 디코딩하는 Methods ======================== 
    
    /**
     * NpcMessage에 하나의 Reply를 decoding하여, 최종 Message Reply 객체에 담아 반환하는 메소드이다.
     */
    public static Reply decodeReply(final ByteBuffer npcHessianMsg, final Charset charSet) throws ProtocolDecoderException {
        // Defaults willChangeThisBuffer to true, so the payload is read through getPayload.
        return decodeReply(npcHessianMsg, charSet, true);
    }
    
    /**
     * willChangeThisBuffer picks getPayload when true and getUnsafePayload when false. What
     * differs between the two is up to DefaultNpcMessage.
     */
    public static Reply decodeReply(final ByteBuffer npcHessianMsg, final Charset charSet, boolean willChangeThisBuffer) throws ProtocolDecoderException {
            IoBuffer targetToDecode = IoBuffer.wrap(npcHessianMsg);
            ProtocolCodecSession protocolSession = CODEC_SESSION.get();
            try {
                NPC_DECODER.get().decode(
                        protocolSession,
                        targetToDecode,
                        protocolSession.getDecoderOutput());
            } catch (Exception e) {
                // Any failure from the NPC decoder, checked or unchecked, is rewrapped as
                // ProtocolDecoderException.
                throw new ProtocolDecoderException(e);
            }

            DefaultNpcMessage decodedNpcMessage = (DefaultNpcMessage) protocolSession
                    .getDecoderOutputQueue().poll();
            // An empty queue means the decoder produced no complete message from this buffer.
            if (decodedNpcMessage == null) {
                throw new ProtocolDecoderException("Couldn't decode Npc Message.");
            }

            IoBuffer hessianPayload = null;
            if (willChangeThisBuffer) {
                hessianPayload = (IoBuffer)decodedNpcMessage.getPayload();
            } else {
                hessianPayload = (IoBuffer)decodedNpcMessage.getUnsafePayload();
            }
            
            Reply reply = null;
            try {
                // The charset comes from the caller here, whereas decodeCall takes it from the
                // decoded message.
                reply = HESSIAN_DECODER.get().decodeReply(
                        hessianPayload, charSet);
            } catch (ProtocolDecoderException e) {
               throw new ProtocolDecoderException(e);
            }
            
            // A null Reply is also treated as a decoding failure, so this method never returns
            // null.
            if (reply == null) {
                throw new ProtocolDecoderException("Couldn't decode Hessian Message.");
            }
            
            return reply; 
    }
    
    // ============ Call를 디코딩하는 Method ======================
    
    /**
     * NpcMessage에 하나의 Call 객체를 decoding하여, 최종 Message NpcMessage 객체에 담겨 반환된다.
     * Hessian Decoding을 통해 디코딩 후, 반환되는 NpcMessage의 Payload는 Call이다.
     */
    public static NpcMessage decodeCall(
            final ByteBuffer npcHessianMsg) throws ProtocolDecoderException {
        // Defaults willChangeThisBuffer to true, so the payload is read through getPayload.
        return decodeCall(npcHessianMsg, true);
    }
    
    
    public static NpcMessage decodeCall(
            final ByteBuffer npcHessianMsg, boolean willChangeThisBuffer) throws ProtocolDecoderException {
        // Same first stage as decodeReply: decode into the thread's session, then poll one message
        // from its queue.
        ProtocolCodecSession protocolSession = CODEC_SESSION.get();
        IoBuffer targetToDecode = IoBuffer.wrap(npcHessianMsg);
        try {
            NPC_DECODER.get().decode(
                    protocolSession,
                    targetToDecode,
                    protocolSession.getDecoderOutput());
        } catch (Exception e) {
            throw new ProtocolDecoderException(e);
        }
       
        DefaultNpcMessage callNpcMessage = (DefaultNpcMessage) protocolSession
                .getDecoderOutputQueue().poll(); 
        if (callNpcMessage == null) {
            throw new ProtocolDecoderException("Couldn't decode Npc Message.");
        }
        IoBuffer payload = null;
       
        if (willChangeThisBuffer) {
            payload = (IoBuffer) callNpcMessage.getPayload();
        } else {
            payload = (IoBuffer) callNpcMessage.getUnsafePayload();
        }
        
        Call call = null;
        try {
            // Call decoding uses the message's own namespace and payload charset, not a
            // caller-supplied charset.
            call = HESSIAN_DECODER.get().decodeCall(
                    callNpcMessage.getNamespace(), payload, callNpcMessage.getPayloadCharset());
        } catch (ProtocolDecoderException e) {
            throw new ProtocolDecoderException(e);
        }
       
        // The decoded Call replaces the raw buffer as the payload, so the returned message carries
        // the Call and not bytes.
        callNpcMessage.setPayload(call);
        
        return callNpcMessage;
    }
}
