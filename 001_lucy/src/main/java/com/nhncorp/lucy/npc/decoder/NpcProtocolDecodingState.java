/*
 * Decodes one NPC message from a byte stream as a MINA state machine whose states run in a fixed
 * chain: a 0xCF signature byte, a version byte, a 16-bit unsigned transport length, zero or more
 * rounds of option flags and options, and then the payload. The signature state creates a fresh
 * DefaultNpcMessage and resets the shared length counters, and every later state fills that same
 * message. The transport length is counted down as options are consumed, and that count decides
 * when the options end. The payload is read as a fixed-length block when a payload-length option
 * was present, or through the chunked payload state otherwise. In both cases the completed message
 * is written to the decoder output.
 */
package com.nhncorp.lucy.npc.decoder;

import com.nhncorp.lucy.npc.Constant;
import com.nhncorp.lucy.npc.DefaultNpcMessage;
import com.nhncorp.lucy.npc.UserOptionIndex;
import com.nhncorp.lucy.npc.util.CharsetUtils;

import external.org.apache.mina.common.IoBuffer;
import external.org.apache.mina.filter.codec.ProtocolDecoderException;
import external.org.apache.mina.filter.codec.ProtocolDecoderOutput;
import external.org.apache.mina.filter.codec.statemachine.DecodingState;
import external.org.apache.mina.filter.codec.statemachine.DecodingStateMachine;
import external.org.apache.mina.filter.codec.statemachine.FixedLengthDecodingState;
import external.org.apache.mina.filter.codec.statemachine.ShortIntegerDecodingState;
import external.org.apache.mina.filter.codec.statemachine.SingleByteDecodingState;

import java.nio.charset.CharsetDecoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Iterator;
import java.util.List;

/**
 * {@link NpcProtocolDecodingState} implements NPC protocol decoding logic
 * coordinate with {@link ProtocolDecoder}.
 * 
 */
abstract class NpcProtocolDecodingState extends DecodingStateMachine
{
    /**
     * Decodes option strings (payload type and namespace) with the protocol's option charset;
     * destroy resets it after each run.
     */
    private final CharsetDecoder optionDecoder = Constant.OPTION_CHARSET.newDecoder();
    /**
     * Message under construction; created on a valid signature and cleared in destroy.
     */
    private DefaultNpcMessage message;
    /**
     * Stays -1 until the transport length is read, then is counted down by header and option sizes
     * until no more than 4 remains.
     */
    private int transportLength = -1;
    /**
     * Counts completed option rounds, so 0 marks the first round, whose options carry the fixed
     * meanings below; later rounds yield only user options.
     */
    private int optionIndex = -1;
    /**
     * Stays -1 unless a payload-length option is seen, which selects a fixed-length payload read
     * instead of chunks.
     */
    private int payloadLength = -1;

    /**
     * Returns the initial state of this state machine.
     */
    @Override
    protected DecodingState init() throws Exception
    {
        return readSignature;
    }

    /**
     * This method is invoked when this state machine reached at the
     * termination.
     */
    @Override
    protected void destroy() throws Exception
    {
        // Resetting the charset decoder and dropping the message leaves no partial state behind
        // from a finished or aborted message.
        optionDecoder.reset();
        message = null;
    }

    /**
     * Message State 1. Decode signature(NPC flag)
     */
    private final DecodingState readSignature = new SingleByteDecodingState()
    {
        protected DecodingState finishDecode(byte signatureByte, ProtocolDecoderOutput out)
            throws Exception
        {
            // Any first byte other than 0xCF aborts decoding; masking with 0xFF prints the byte
            // unsigned, so -1 shows as ff.
            if (signatureByte != (byte)0xCF)
            {
                throw new ProtocolDecoderException("Wrong signature: 0x"
                    + Integer.toHexString(signatureByte & 0xFF) + " (expected: 0x"
                    + Integer.toHexString(0xCF) + ')');
            }

            // The counters are reset for each message so that values from a previous message on
            // this machine cannot carry over.
            transportLength = -1;
            optionIndex = -1;
            payloadLength = -1;
            message = new DefaultNpcMessage();
            return readVersion;
        }
    };

    /**
     * Message State 2. Decode version
     */
    private final DecodingState readVersion = new SingleByteDecodingState()
    {

        protected DecodingState finishDecode(byte b, ProtocolDecoderOutput out) throws Exception
        {
            // The high nibble is the major version and the low nibble the minor, so 0x12 gives 1
            // and 2; neither affects the next state.
            int majorVersion = (b & 0xF0) >>> 4;
            int minorVersion = (b & 0x0F);
            // TODO:
            // we may need to check version mismatch
            return readTransportLength;
        }
    };

    /**
     * Message State 3. Decode transport length
     */
    private final DecodingState readTransportLength = new ShortIntegerDecodingState()
    {

        protected DecodingState finishDecode(short responseLen, ProtocolDecoderOutput out)
            throws Exception
        {
            // Masking reads the short as unsigned, so 0xFFFF becomes 65535 rather than -1.
            transportLength = responseLen & 0xFFFF;

            // Lengths 0 to 3 are rejected outright.
            if (transportLength < 4)
            {
                throw new ProtocolDecoderException("Transport length is too small: "
                    + transportLength + " (expected: 4+)");
            }

            // No options follow the fixed header; read the payload as chunks.
            if (transportLength == 4)
            {
                return readChunkedPayload;
            }

            return readOptions;
        }
    };

    /**
     * Message State 4. Read options
     * <p>
     * Optional fields are encoded as TLV(type-length-value). NPC transport
     * declare option bitmap field. If bitmap value is set, option will be
     * exists.
     * </p>
     */
    private final DecodingState readOptions = new OptionsDecodingState()
    {
        @Override
        protected DecodingState finishDecode(List<Object> childProducts, ProtocolDecoderOutput out)
            throws Exception
        {
            // Incremented before use, so the first pass through this state sees 0.
            optionIndex++;
            if (optionIndex == 0)
            {
                // fixed header plus the first option flag
                transportLength -= 8;
                // Child products alternate an Integer bit position and an IoBuffer holding that
                // option's data. Each option consumes one length byte plus its data from the
                // transport length: starting at 17, subtracting 8 leaves 9, and a 4-byte
                // payload-length option then leaves 4.
                for (Iterator<Object> i = childProducts.iterator(); i.hasNext();)
                {
                    int bitPosition = (Integer)i.next();
                    IoBuffer optionData = (IoBuffer)i.next();
                    transportLength -= 1;
                    transportLength -= optionData.remaining();

                    int option = bitPosition;

                    // Bit positions 0 to 5, 9, 10 and 13 have fixed meanings in the first round;
                    // any other position, such as 6 to 8, 11, 12 or 14 and above, is stored as a
                    // user option keyed by round and bit.
                    switch (option)
                    {
                        case 0:
                            // Each fixed option must carry exactly its expected data size,
                            // otherwise decoding fails.
                            checkOptionLength("payload length", 4, optionData);
                            payloadLength = optionData.getInt();
                            // A negative value, as read from an int with its high bit set, is
                            // rejected.
                            if (payloadLength < 0)
                            {
                                throw new ProtocolDecoderException("Wrong payloadLength: "
                                    + payloadLength + " (expected: 0+)");
                            }
                            break;
                        case 1:
                            String payloadType = optionData.getString(optionDecoder);
                            // Only the hessian payload type is accepted, compared without regard
                            // to case.
                            if (!"hessian".equalsIgnoreCase(payloadType))
                            {
                                throw new ProtocolDecoderException(
                                    "Unsupported payload type: " + payloadType);
                            }
                            break;
                        case 2:
                            checkOptionLength("payload encryption algorithm", 4, optionData);
                            int payloadEncryptionAlgorithm = optionData.getInt();
                            message.setPayloadFilterStatus(payloadEncryptionAlgorithm);
                            break;
                        case 3:
                            checkOptionLength("payload fragmentation", 1, optionData);
                            int payloadFragmentation = optionData.get();
                            // Any nonzero fragmentation value aborts decoding.
                            if (payloadFragmentation != 0)
                            {
                                throw new ProtocolDecoderException(
                                    "Unsupported payload fragmentation: " + payloadFragmentation);
                            }
                            break;
                        case 4:
                            checkOptionLength("payload checksum", 20, optionData);
                            byte[] checksumBytes = new byte[20];
                            optionData.get(checksumBytes);
                            message.setPayloadChecksum(checksumBytes);
                            break;
                        case 5:
                            checkOptionLength("payload codepage", 2, optionData);
                            // The codepage is read unsigned, and 0 leaves the message charset
                            // untouched.
                            int payloadCodePage = optionData.getShort() & 0xffff;
                            if (payloadCodePage != 0)
                            {
                                try
                                {
                                    message.setPayloadCharset(CharsetUtils
                                        .getCharset(payloadCodePage));
                                }
                                catch (UnsupportedCharsetException e)
                                {
                                    // Codepages that CharsetUtils cannot map are rethrown as
                                    // decoder errors that keep the cause.
                                    throw new ProtocolDecoderException(
                                        "Unsupported payload code page: " + payloadCodePage, e);
                                }
                            }
                            break;
                        case 10:
                            checkOptionLength("transaction ID", 4, optionData);
                            message.setTransactionId(optionData.getInt());
                            break;
                        case 9:
                            checkOptionLength("transport control", 1, optionData);
                            message.setTransportControl(optionData.get());
                            break;
                        case 13:
                            // Surrounding whitespace is trimmed, and an empty namespace is stored
                            // as null.
                            String namespace = optionData.getString(optionDecoder).trim();
                            if (namespace.length() == 0)
                            {
                                namespace = null;
                            }
                            message.setNamespace(namespace);
                            break;
                        default:
                            byte[] optionBytes = new byte[optionData.remaining()];
                            optionData.get(optionBytes);
                            message.setUserOption(new UserOptionIndex(optionIndex, option),
                                optionBytes);
                            break;
                    }
                }
            }
            else
            {
                // Later rounds count only 4 bytes of overhead, for the option flag.
                transportLength -= 4;
                for (Iterator<Object> i = childProducts.iterator(); i.hasNext();)
                {
                    int bitPosition = (Integer)i.next();
                    IoBuffer optionData = (IoBuffer)i.next();
                    transportLength -= 1;
                    transportLength -= optionData.remaining();

                    int option = bitPosition;
                    byte[] optionBytes = new byte[optionData.remaining()];
                    optionData.get(optionBytes);
                    // Every option in a later round is stored raw as a user option, whatever its
                    // bit position.
                    message.setUserOption(new UserOptionIndex(optionIndex, option), optionBytes);
                }
            }

            // More than 4 remaining means another option round follows; 4 or less means the
            // options are done.
            if (transportLength > 4)
            {
                return readOptions;
            }

            // With a payload-length option, exactly that many bytes form the payload and the
            // message is emitted; returning null ends the state machine.
            if (payloadLength >= 0)
            {
                return new FixedLengthDecodingState(payloadLength)
                {

                    protected DecodingState finishDecode(IoBuffer readData, ProtocolDecoderOutput out)
                        throws Exception
                    {
                        message.setPayload(readData);
                        out.write(message);
                        return null;
                    }
                };
            }

            // Without a payload-length option the payload is read in chunks.
            return readChunkedPayload;
        }

        @Override
        protected void destroy() throws Exception
        {
            // Nothing to do
        }
    };

    /**
     * Requires the option data to have exactly the expected remaining size; it reads nothing, so
     * the caller's buffer position is unchanged.
     */
    private static void checkOptionLength(String optionName, int expectedLength, IoBuffer optionData)
        throws ProtocolDecoderException
    {
        if (optionData.remaining() != expectedLength)
        {
            throw new ProtocolDecoderException("Wrong option length for " + optionName + ": "
                + optionData.remaining() + " (expeceted: " + expectedLength + ")");
        }
    }

    /**
     * Message State 4. Read chunked payload.
     */
    private final DecodingState readChunkedPayload = new ChunkedPayloadDecodingState()
    {

        protected DecodingState finishDecode(List<Object> childProducts, ProtocolDecoderOutput out)
            throws Exception
        {
            // A single chunk is used as the payload directly, without copying.
            if (childProducts.size() == 1)
            {
                message.setPayload((IoBuffer)childProducts.get(0));
            }
            else
            {
                // Several chunks are copied in order into one buffer sized to their total, so
                // chunks of 3 and 5 bytes give an 8-byte payload.
                int size = 0;
                for (Object chunk : childProducts)
                {
                    IoBuffer buf = (IoBuffer)chunk;
                    size += buf.remaining();
                }

                IoBuffer payload = IoBuffer.allocate(size);
                for (Object chunk : childProducts)
                {
                    IoBuffer buf = (IoBuffer)chunk;
                    payload.put(buf);
                }
                // Flipping sets the limit to the bytes written and the position to 0, so the
                // payload reads from its start.
                payload.flip();
                message.setPayload(payload);
            }

            // The finished message is emitted, and null ends this machine.
            out.write(message);
            return null;
        }

        @Override
        protected void destroy() throws Exception
        {
            // Nothing to do
        }
    };
}
