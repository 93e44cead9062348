/*
 * Turns a Call, or a reply message, into the bytes of one NPC frame in two stages. First the
 * Hessian encoder serializes the object, then NpcProtocolEncoder wraps that payload with the
 * transaction id, charset code page, namespace and user options. Each thread gets its own encoder
 * pair and codec session through ThreadLocal, so the static methods never share encoder state
 * between threads. The protocol encoder writes into the session's encoder output, and each method
 * takes the frame back by polling that same session's queue right after encoding.
 */
package com.nhncorp.lucy.npc.encoder;

import com.nhncorp.lucy.hessian.HessianMessageEncoder;
import com.nhncorp.lucy.net.call.Call;
import com.nhncorp.lucy.net.call.Reply;
import com.nhncorp.lucy.npc.DefaultNpcMessage;
import com.nhncorp.lucy.npc.NpcMessage;
import com.nhncorp.lucy.npc.UserOptionIndex;

import external.org.apache.mina.common.IoBuffer;
import external.org.apache.mina.filter.codec.ProtocolCodecSession;
import external.org.apache.mina.filter.codec.ProtocolEncoderException;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Encodes Call and Reply objects with Hessian and wraps the result into an NPC message.
 */
public final class NpcHessianEncoder {

    /**
     * Only static methods are offered, so no instance is ever created.
     */
    private NpcHessianEncoder() {

    }

    /**
     * Created lazily on a thread's first get() and reused for every later frame that thread
     * encodes.
     */
    private static ThreadLocal<NpcProtocolEncoder> npcEncoder = new ThreadLocal<NpcProtocolEncoder>() {
        @Override
        protected NpcProtocolEncoder initialValue() {
            return new NpcProtocolEncoder();
        }
    };

    private static ThreadLocal<HessianMessageEncoder> hessianEncoder = new ThreadLocal<HessianMessageEncoder>() {
        @Override
        protected HessianMessageEncoder initialValue() {
            return new HessianMessageEncoder();
        }
    };

    /**
     * The protocol encoder writes into this session's output, and its queue hands the frame back;
     * one encode followed by one poll on the same thread keeps frames from mixing.
     */
    private static ThreadLocal<ProtocolCodecSession> codecSession = new ThreadLocal<ProtocolCodecSession>() {
        @Override
        protected ProtocolCodecSession initialValue() {
            return new ProtocolCodecSession();
        }
    };

    /**
     * Call 객체를 인코딩하는 메소드.
     * 
     * @param headers
     *            Npc 인코딩시 포함될 사용자 Option정보.
     * @param call
     *            Encoding 대상 객체.
     * @param transactionId
     *            Rpc 트랜잭션 아이디.
     * @param charSet
     *            Encoding에 사용될 문자셋.
     * @return 인코딩된 데이터.
     * @throws ProtocolEncoderException
     *             Encoding 실패시 발생되는 exception
     */
    public static ByteBuffer encodeCall(Map<UserOptionIndex, byte[]> headers,
            Call call, int transactionId, Charset charSet)
            throws ProtocolEncoderException {
        // Inputs are checked before any encoding work, and each failure names the missing part;
        // headers alone may be null.
        if (null == call) {
            throw new NullPointerException("Call");
        }

        if (null == charSet) {
            throw new NullPointerException("Charset");
        }

        if (null == call.getMethodName()) {
            throw new NullPointerException("MethodName");
        }

        IoBuffer hessianEncodeBuffer = null;

        hessianEncodeBuffer = hessianEncoder.get().encode(call, charSet);

        DefaultNpcMessage npcMessage = new DefaultNpcMessage();
        npcMessage.setPayload(hessianEncodeBuffer);
        npcMessage.setTransactionId(transactionId);
        // The charset travels with the message because the protocol encoder writes its code page
        // as the payload charset option.
        npcMessage.setPayloadCharset(charSet);

        // A null map means the frame carries no user option blocks.
        if (null != headers) {
            for (Map.Entry<UserOptionIndex, byte[]> entry : headers.entrySet()) {
                npcMessage.setUserOption(entry.getKey(), entry.getValue());
            }
        }

        // Without an object name, no namespace is set and the protocol encoder leaves the
        // namespace option out.
        if (null != call.getObjectName()) {
            npcMessage.setNamespace(call.getObjectName());
        }

        ProtocolCodecSession protocolSession = codecSession.get();
        try {
            // Any failure inside the protocol encoder reaches the caller as a
            // ProtocolEncoderException.
            npcEncoder.get().encode(protocolSession, npcMessage,
                    protocolSession.getEncoderOutput());
        } catch (Exception e) {
            throw new ProtocolEncoderException(e);
        }

        // NpcProtocolEncoder writes exactly one buffer per encode, so a single poll takes this
        // call's frame.
        IoBuffer npcHessianEncodedBuffer = (IoBuffer) protocolSession
                .getEncoderOutputQueue().poll();

        if (null == npcHessianEncodedBuffer) {
            throw new ProtocolEncoderException("Encoding Fail");
        }

        // The encoder flipped the frame before wrapping it, so the returned buffer starts at
        // position 0 and ends at the frame's last byte.
        return npcHessianEncodedBuffer.buf();
    }

    /**
     * Call 객체를 인코딩하는 메소드..
     * 
     * @param call
     *            Encoding 대상 객체.
     * @param transactionId
     *            Rpc 트랜잭션 아이디.
     * @param charSet
     *            Encoding에 사용될 문자셋.
     * @return 인코딩된 데이터.
     * @throws ProtocolEncoderException
     *             Encoding 실패시 발생되는 exception
     */
    public static ByteBuffer encodeCall(Call call, int transactionId,
            Charset charSet) throws ProtocolEncoderException {
        return NpcHessianEncoder.encodeCall(null, call, transactionId, charSet);
    }

    /**
     * Reply 객체를 인코딩하는 메소드..
     * 
     * @param replyMessage
     *            Reponse 대상 객체.
     * @return 인코딩된 데이터.
     * @throws ProtocolEncoderException
     *             Encoding 실패시 발생되는 exception
     */
    public static ByteBuffer encodeReply(NpcMessage replyMessage)
            throws ProtocolEncoderException {
        if (null == replyMessage) {
            throw new NullPointerException("replyMessage");
        }

        // The message must be a DefaultNpcMessage whose payload is a Reply; any other type ends in
        // a ClassCastException.
        DefaultNpcMessage targeReply = (DefaultNpcMessage) replyMessage;

        IoBuffer switchedPayload = null;
        try {
            switchedPayload = hessianEncoder.get().encode(
                    (Reply) targeReply.getPayload(),
                    targeReply.getPayloadCharset());

        } catch (ProtocolEncoderException e) {
            throw e;
        }

        // The caller's message is changed in place: its Reply payload becomes encoded bytes, so
        // encoding the same message a second time would fail the Reply cast.
        targeReply.setPayload(switchedPayload);

        ProtocolCodecSession protocolSession = codecSession.get();
        try {
            npcEncoder.get().encode(protocolSession, targeReply,
                    protocolSession.getEncoderOutput());
        } catch (Exception e) {
            throw new ProtocolEncoderException(e);
        }

        IoBuffer transfromed = null;
        transfromed = (IoBuffer) protocolSession.getEncoderOutputQueue()
                .poll();

        return transfromed.buf();
    }
}
