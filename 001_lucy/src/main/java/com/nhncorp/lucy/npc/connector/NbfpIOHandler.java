/*
 * Reads NBFP response frames from the connection's input stream in an endless loop, parses each
 * layer-1 header into a DefaultNpcMessage, decodes the remaining bytes as a Hessian reply and
 * hands the finished message on to the invocation futures. The header is consumed strictly in
 * order: four signature bytes, two version bytes, a 16-bit option flag, then each optional field
 * whose flag bit is set, always in the order namespace, charset, body size, checksum, transaction
 * id. Any exception ends the loop, closes the streams and fails pending futures. Outgoing encoding
 * is delegated to LightWeightNbfpEncoder.
 */
package com.nhncorp.lucy.npc.connector;

import com.nhncorp.lucy.hessian.HessianMessageDecoder;
import com.nhncorp.lucy.net.call.Reply;
import com.nhncorp.lucy.npc.DefaultNpcMessage;
import com.nhncorp.lucy.npc.IllegalProtocolException;
import com.nhncorp.lucy.npc.connector.lightweight.LightWeightEncoder;
import com.nhncorp.lucy.npc.connector.lightweight.LightWeightNbfpEncoder;
import com.nhncorp.lucy.npc.connector.lightweight.LightWeightSecureProcessor;
import com.nhncorp.lucy.npc.util.CharsetUtils;
import com.nhncorp.lucy.npc.util.InputStreamUtils;

import external.org.apache.mina.common.IoBuffer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Input/OutputStream Processing of NBFP Protocol Handler.
 * 
 * <p>
 * This contains {@link #run()} for InputStream processing.
 * </p>
 */
public class NbfpIOHandler extends IOHandler {
    
    private final Logger logger = Logger.getLogger(this.getClass().getName());
    
    /**
     * Constructor for {@link NbfpIOHandler}.
     * 
     * @param connectorOption
     */
    NbfpIOHandler(NpcConnectorOption connectorOption) {
        super(connectorOption);
    }
    
    /**
     * Wraps the given stream in an NBFP encoder; a new encoder is created on each call.
     */
    LightWeightEncoder getLightWeightEncoder(OutputStream out) {
        return new LightWeightNbfpEncoder(out);
    }
    
    /**
     * NBFP uses no secure processor, so this always returns null.
     */
    LightWeightSecureProcessor getLightWeightSecureProcessor() {
        return null;
    }
    
    /**
     * {@inheritDoc}
     */
    public void run() {
        // Any exception, including ones from header parsing or Hessian decoding, leaves the loop
        // and goes to the cleanup in the catch block.
        try {
            for (;;) {
                int available = this.in.available();
                if (available > 0) {
                    // All bytes available at this moment are read together and parsed as exactly
                    // one frame, from signature through Hessian body.
                    ByteBuffer layer1Buffer = InputStreamUtils.toByteBuffer(
                            this.in, available);
                    
                    // Layer1 (Presentation layer) processing
                    DefaultNpcMessage npcMessage = new DefaultNpcMessage();
                    
                    if (!checkProtocol(layer1Buffer)) {
                        throw new ProtocolException("NBFP ProtocolException");
                    }
                    
                    if (!checkVersion(layer1Buffer)) {
                        throw new ProtocolException("NBFP version Exception");
                    }
                    
                    // The flag is read as a signed short; for 0x8800 the value is negative, but it
                    // sign-extends to 0xFFFF8800 when masked with the int constants, so
                    // hasNameSpace and hasTransactionId both see their bits set.
                    short optionFlag = layer1Buffer.getShort();
                    if (hasNameSpace(optionFlag)) {
                        String namespace = getNameSpace(layer1Buffer);
                        npcMessage.setNamespace(namespace);
                    }
                    if (hasCharset(optionFlag)) {
                        Charset charset = getCharset(layer1Buffer);
                        npcMessage.setPayloadCharset(charset);
                    }
                    // body size and checksum are read only to skip past them
                    if (hasBodySize(optionFlag)) {
                        getBodySize(layer1Buffer);
                    }
                    if (hasCheckSum(optionFlag)) {
                        // The checksum is a fixed 160-byte field; skipping it keeps the
                        // transaction id read at the right position.
                        getCheckSum(layer1Buffer);
                    }
                    
                    if (hasTransactionId(optionFlag)) {
                        int transactionId = getTransactionId(layer1Buffer);
                        npcMessage.setTransactionId(transactionId);
                    }
                    
                    // Layer3 hessian decode
                    byte[] buffer = new byte[layer1Buffer.remaining()];
                    // Everything after the optional header fields is the Hessian body; copying it
                    // out advances the buffer to its limit.
                    layer1Buffer.get(buffer);
                    HessianMessageDecoder hessianDecoder = new HessianMessageDecoder();
                    // The reply is decoded with the charset taken from the header, or with
                    // whatever the message already holds when the charset flag is clear.
                    Reply reply = hessianDecoder.decodeReply(
                            IoBuffer.wrap(buffer), npcMessage
                                    .getPayloadCharset());
                    npcMessage.setPayload(reply);
                    
                    // Hands the fully built message on; namespace, charset, transaction id and
                    // payload are all set before this call.
                    this.setMessageToInvocationFuture(npcMessage);
                } else {
                    // With no bytes pending, waitingForResponse is called on the same stream
                    // before polling again.
                    waitingForResponse(this.in);
                }
            }
        } catch (Exception e) {
            // When stop is set the exception is not logged, but the streams are still closed and
            // the futures failed below.
            if (!stop) {
                // java.net.ProtocolException extends IOException, so the header exceptions thrown
                // above are logged in this branch; IllegalArgumentException from the parsing
                // helpers falls to the last branch.
                if (e instanceof IOException) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger
                                .log(
                                        Level.WARNING,
                                        "Connection closed. It connects again if AutoReconnect is set.",
                                        e);
                    }
                } else if (e instanceof IllegalProtocolException) {
                    if (logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE,
                                "Connection closed. Illegal Protocol.", e);
                    }
                } else {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, "Connection closed. "
                                + e.getMessage(), e);
                    }
                }
            }
            
            // closeIO and setErrorsToInvocationFutures run under this object's lock; the finally
            // makes sure pending futures are failed even when closeIO throws.
            synchronized (this) {
                try {
                    this.closeIO();
                } catch (IOException ce) {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, "Connection close failed. "
                                + ce.getMessage(), ce);
                    }
                } finally {
                    this.setErrorsToInvocationFutures();
                }
            }
        }
    }
    
    /**
     * Compares the next four bytes against SIGNATURE one by one and throws
     * IllegalArgumentException on the first mismatch rather than returning false; a buffer shorter
     * than four bytes throws BufferUnderflowException.
     */
    private boolean checkProtocol(ByteBuffer layer1Buffer) {
        for (byte expected : NbfpConstant.SIGNATURE) {
            byte actual = layer1Buffer.get();
            if (expected != actual) {
                throw new IllegalArgumentException(new StringBuilder(
                        "expected byte : ").append(expected).append(" actual char : ")
                        .append(actual).toString());
            }
        }
        return true;
    }
    
    /**
     * Advances past the two version bytes and returns true, leaving their values unread.
     */
    private boolean checkVersion(ByteBuffer layer1Buffer) {
        layer1Buffer.position(layer1Buffer.position() + 2);
        return true;
    }
    
    /**
     * Each has* helper tests one bit of the option flag; run reads an optional field only when its
     * bit is set.
     */
    private boolean hasNameSpace(short optionFlag) {
        if (((optionFlag) & NbfpConstant.OPTION_NAMESPACE_FLAG) != 0) {
            return true;
        } else {
            return false;
        }
    }
    
    private boolean hasCharset(short optionFlag) {
        if (((optionFlag) & NbfpConstant.OPTION_CHARSET_FLAG) != 0) {
            return true;
        } else {
            return false;
        }
    }
    
    private boolean hasBodySize(short optionFlag) {
        if (((optionFlag) & NbfpConstant.OPTION_BODYSIZE_FLAG) != 0) {
            return true;
        } else {
            return false;
        }
    }
    
    private boolean hasCheckSum(short optionFlag) {
        if (((optionFlag) & NbfpConstant.OPTION_CHECKSUM_FLAG) != 0) {
            return true;
        } else {
            return false;
        }
    }
    
    private boolean hasTransactionId(short optionFlag) {
        if (((optionFlag) & NbfpConstant.OPTION_TRANSACTIONID_FLAG) != 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * The length prefix is one unsigned byte, so a namespace is at most 255 bytes, and 0xC8 gives
     * 200 rather than -56. A length larger than the remaining bytes throws before any copy, and
     * the bytes are decoded as MS949.
     */
    private String getNameSpace(ByteBuffer buffer) throws UnsupportedEncodingException {
        int nameSpaceSize = buffer.get() & 0xFF;
        if (nameSpaceSize > buffer.remaining()) {
            throw new IllegalArgumentException(new StringBuilder(
                    "namespace size : ").append(nameSpaceSize).append(" remaining : ")
                    .append(buffer.remaining()).toString());
        }
        byte[] nameSpaceBuffer = new byte[nameSpaceSize];
        buffer.get(nameSpaceBuffer);
        
        return new String(nameSpaceBuffer, "MS949");
    }
    
    /**
     * Reads a two-byte code page: 1200 maps to UTF-8 and 1252 to US-ASCII here, and every other
     * value is looked up through CharsetUtils.
     */
    private Charset getCharset(ByteBuffer buffer) {
        short codePage = buffer.getShort();
        if (codePage == 1200) {
            return Charset.forName("UTF-8");
        } else if (codePage == 1252) {
            return Charset.forName("US-ASCII");
        }
        return CharsetUtils.getCharset(codePage);
    }
    
    /**
     * Reads a four-byte body size; run discards it, so the body length comes from what remains in
     * the buffer.
     */
    private int getBodySize(ByteBuffer buffer) {
        return buffer.getInt();
    }
    
    private byte[] getCheckSum(ByteBuffer buffer) {
        byte[] checkSum = new byte[160];
        buffer.get(checkSum);
        
        return checkSum;
    }
    
    /**
     * Reads the four-byte transaction id, which run stores on the message.
     */
    private int getTransactionId(ByteBuffer buffer) {
        return buffer.getInt();
    }
}
