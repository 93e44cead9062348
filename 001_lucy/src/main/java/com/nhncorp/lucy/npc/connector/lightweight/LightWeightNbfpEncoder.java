/*
 * Frames each outgoing Hessian payload in the NBFP format and writes it to the wrapped
 * OutputStream. The two public entry points differ only in whether the object is encoded as a Call
 * or as a plain message. The shared private method Hessian-encodes the body, then prepends a
 * header made of signature, version, option flags, charset code and message id, and sends the
 * whole frame with one write and flush. The work is synchronized on the encoder, so frames from
 * concurrent callers are not interleaved on the stream.
 */
package com.nhncorp.lucy.npc.connector.lightweight;

import com.nhncorp.lucy.hessian.HessianMessageEncoder;
import com.nhncorp.lucy.net.call.Call;
import com.nhncorp.lucy.npc.IllegalProtocolException;
import com.nhncorp.lucy.npc.connector.NbfpConstant;
import com.nhncorp.lucy.npc.connector.NpcCallException;
import com.nhncorp.lucy.npc.util.CharsetUtils;

import external.org.apache.mina.common.IoBuffer;
import external.org.apache.mina.filter.codec.ProtocolEncoderException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class LightWeightNbfpEncoder implements LightWeightEncoder {

    private OutputStream out;

    /**
     * A null stream is rejected at once, not at the first write.
     */
    public LightWeightNbfpEncoder(OutputStream out) {
        if (out == null) {
            throw new NullPointerException("outputstream");
        }
        this.out = out;
    }
    
    public void encodeAndWrite(Call call, int messageId, Charset messageCharset) throws IOException, NpcCallException {
        this.encodeAndWrite(call, messageId, messageCharset, true);
    }
    
    public void encodeAndWrite(Object message, int messageId, Charset messageCharset) throws IOException, NpcCallException {
        this.encodeAndWrite(message, messageId, messageCharset, false);
    }

    /**
     * isCall chooses which Hessian encoder overload handles the object; encoding failures are
     * wrapped as NpcCallException.
     */
    private void encodeAndWrite(Object message, int messageId, Charset messageCharset, boolean isCall) throws IOException, NpcCallException {
        synchronized (this) {
            IoBuffer hessianBuffer;

            try {
                if (isCall) {
                    Call call = (Call) message;
                    hessianBuffer = encodeHessian(call, messageCharset);
                } else {
                    hessianBuffer = encodeHessian(message, messageCharset);
                }
            } catch (IllegalProtocolException e) {
                throw new NpcCallException(e);
            }

            // NBFP header is 18 bytes
            IoBuffer nbfpMessageBuffer = IoBuffer.allocate(18 + hessianBuffer.remaining())
                    .setAutoExpand(true);
            
            // Field order is fixed: signature, version, the option flags, the charset code, then
            // the message id. Auto-expand lets the buffer grow if the header exceeds the 18 bytes
            // reserved.
            nbfpMessageBuffer.put(NbfpConstant.SIGNATURE);
            nbfpMessageBuffer.put(NbfpConstant.PROTOCOL_VERSION);
            // Both option bits are set in one short, and the charset code and the message id are
            // written right after it.
            nbfpMessageBuffer.putShort((short) (NbfpConstant.OPTION_CHARSET_FLAG | NbfpConstant.OPTION_TRANSACTIONID_FLAG));
            encodeCharsetOption(messageCharset, nbfpMessageBuffer);
            nbfpMessageBuffer.putInt(messageId);
            nbfpMessageBuffer.put(hessianBuffer);
            // flip sets position to 0 and limit to the bytes written, so remaining() below is the
            // full frame length.
            nbfpMessageBuffer.flip();

            // Writes straight from the backing array, starting at arrayOffset, which matches the
            // frame start because position is 0.
            out.write(nbfpMessageBuffer.array(), nbfpMessageBuffer.arrayOffset(), nbfpMessageBuffer.remaining());
            out.flush();
        }
    }

    /**
     * UTF-8 and US-ASCII use fixed codes; any other charset takes its code from
     * CharsetUtils.getCodePage. A null charset fails with NullPointerException at equals.
     */
    private void encodeCharsetOption(Charset messageCharset, IoBuffer nbfpMessageBuffer) {
        if (messageCharset.equals(Charset.forName("UTF-8")))
            nbfpMessageBuffer.putShort((short) 1200);
        else if (messageCharset.equals(Charset.forName("US-ASCII")))
            nbfpMessageBuffer.putShort((short) 1252);
        else
            nbfpMessageBuffer.putShort((short) CharsetUtils.getCodePage(messageCharset));
    }

    /**
     * Calling it again does nothing, because the stream reference is cleared after the first
     * close.
     */
    public void close () throws IOException {
        if (out != null) {
            out.close();
            out = null;
        }
    }

    /**
     * A new HessianMessageEncoder is made on each call; ProtocolEncoderException is rethrown as
     * IllegalProtocolException.
     */
    private IoBuffer encodeHessian(Call call, Charset messageCharset) throws IllegalProtocolException {
        HessianMessageEncoder hessianEncoder = new HessianMessageEncoder();
        IoBuffer hessianBuffer;
        try {
            hessianBuffer = hessianEncoder.encode(call, messageCharset);
        } catch (ProtocolEncoderException e) {
            throw new IllegalProtocolException(e);
        }
        return hessianBuffer;
    }
    
    private IoBuffer encodeHessian(Object message, Charset messageCharset) throws IllegalProtocolException {
        HessianMessageEncoder hessianEncoder = new HessianMessageEncoder();
        IoBuffer hessianBuffer;
        try {
            hessianBuffer = hessianEncoder.encode(message, messageCharset);
        } catch (ProtocolEncoderException e) {
            throw new IllegalProtocolException(e);
        }
        return hessianBuffer;
    }
}
