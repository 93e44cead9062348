package com.nhncorp.lucy.hessian;

import com.nhncorp.lucy.net.call.Call;
import com.nhncorp.lucy.net.call.DefaultCall;
import com.nhncorp.lucy.net.call.DefaultReturnValue;
import com.nhncorp.lucy.net.call.Reply;
import com.nhncorp.lucy.net.call.ReturnValue;
import com.nhncorp.lucy.npc.stream.HessianMessageDecoderForStream;

import external.org.apache.mina.common.IoBuffer;
import external.org.apache.mina.filter.codec.ProtocolDecoderException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the Hessian calls, replies and messages that {@link HessianMessageEncoder} writes. The
 * values inside them are read by the decoder the stream replies use. Reading starts at the
 * buffer's position and leaves it after the closing 'z'. An instance keeps no state between
 * messages.
 */
public class HessianMessageDecoder {

    private final HessianMessageDecoderForStream messageDecoder = new HessianMessageDecoderForStream();

    private final HessianMessageDecoderForStream.StreamingUnsupportDecoder valueDecoder = messageDecoder.new StreamingUnsupportDecoder();

    /**
     * Reads 'c', the version, 'm' with the method name and the parameters up to 'z'. The namespace
     * becomes the object name.
     */
    public Call decodeCall(String namespace, IoBuffer in, Charset charset) throws ProtocolDecoderException {
        ByteBuffer buf = in.buf();
        try {
            expect(buf, 'c');
            // major and minor version
            buf.getShort();
            expect(buf, 'm');
            byte[] methodNameBytes = new byte[buf.getShort() & 0xffff];
            buf.get(methodNameBytes);

            DefaultCall call = new DefaultCall();
            call.setObjectName(namespace);
            call.setMethodName(new String(methodNameBytes, charset.name()));
            call.setParameters(readValues(buf, charset).toArray());
            return call;
        } catch (ProtocolDecoderException e) {
            throw e;
        } catch (Exception e) {
            throw new ProtocolDecoderException("Failed to decode a call.", e);
        }
    }

    /**
     * Reads 'r' and the version, then a fault ('f'), nothing (void) or one value, and the closing
     * 'z'.
     */
    public Reply decodeReply(IoBuffer in, Charset charset) throws ProtocolDecoderException {
        ByteBuffer buf = in.buf();
        try {
            messageDecoder.readReply(buf);
            Reply reply;
            byte type = peek(buf);
            if (type == 'f') {
                reply = messageDecoder.readFault(buf, charset);
            } else if (type == 'z') {
                reply = ReturnValue.VOID;
            } else {
                Object value = valueDecoder.decode(buf, charset);
                reply = value == null ? ReturnValue.NULL : new DefaultReturnValue(value);
            }
            expect(buf, 'z');
            return reply;
        } catch (ProtocolDecoderException e) {
            throw e;
        } catch (Exception e) {
            throw new ProtocolDecoderException("Failed to decode a reply.", e);
        }
    }

    /**
     * Reads 'm', the version and the values up to 'z', one array element per value.
     */
    public Object[] decodeMessage(IoBuffer in, Charset charset) throws ProtocolDecoderException {
        ByteBuffer buf = in.buf();
        try {
            expect(buf, 'm');
            buf.getShort();
            return readValues(buf, charset).toArray();
        } catch (ProtocolDecoderException e) {
            throw e;
        } catch (Exception e) {
            throw new ProtocolDecoderException("Failed to decode a message.", e);
        }
    }

    /**
     * Reads values up to and including the closing 'z'.
     */
    private List<Object> readValues(ByteBuffer buf, Charset charset) throws Exception {
        List<Object> values = new ArrayList<Object>();
        while (peek(buf) != 'z') {
            values.add(valueDecoder.decode(buf, charset));
        }
        buf.get();
        return values;
    }

    private static byte peek(ByteBuffer buf) {
        if (!buf.hasRemaining()) {
            throw new BufferUnderflowException();
        }
        return buf.get(buf.position());
    }

    private static void expect(ByteBuffer buf, char expected) throws ProtocolDecoderException {
        byte actual = buf.get();
        if (actual != (byte) expected) {
            throw new ProtocolDecoderException("Unexpected value: " + (char) actual + " (expected: " + expected + ")");
        }
    }
}
