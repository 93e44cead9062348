/*
 * Decodes a lightweight NPC protocol byte stream, split across a list of ByteBuffers, into
 * messages held in a queue of DecodingMessageQueueContext objects, with one state per stage of the
 * frame. A frame is a 0xCF signature byte, a version byte, a two-byte transport length and option
 * words, followed by either a fixed-length payload or zero-terminated chunks. Each decode call
 * reads what it can for its stage; when the stage is complete it calls the next state's decode
 * directly, so one call may run through many states and even several messages. When bytes run
 * short it returns the state to resume with later. The states work on the last context in the
 * queue, which WAIT appends when a new frame's first byte is available, and the read and
 * getSpecificSizeBuffer helpers consume bytes from the front of the list.
 */
package com.nhncorp.lucy.npc.connector.lightweight;

import com.nhncorp.lucy.npc.Constant;
import com.nhncorp.lucy.npc.DefaultNpcMessage;
import com.nhncorp.lucy.npc.IllegalProtocolException;
import com.nhncorp.lucy.npc.UserOptionIndex;
import com.nhncorp.lucy.npc.util.ByteBufferUtils;
import com.nhncorp.lucy.npc.util.CharsetUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 *
 * Lightweight Npc protocol decoding state
 *
 */
public enum LightWeightNpcProtocolDecodingState {
    
    /**
     * Idle state between frames: a context is queued only once at least one byte is available, so
     * an empty input leaves the queue unchanged.
     */
    WAIT{

        @Override
        public LightWeightNpcProtocolDecodingState decode(List<ByteBuffer> in
                , LinkedList<DecodingMessageQueueContext> messageContextQueue) throws IllegalProtocolException {
            if (!ByteBufferUtils.canRead(in, 1)) {
                return this;
            }
            messageContextQueue.addLast(new DecodingMessageQueueContext());
            return finishDecode(in, messageContextQueue);
        }
        
        @Override
        public LightWeightNpcProtocolDecodingState finishDecode(List<ByteBuffer> in, LinkedList<DecodingMessageQueueContext> messageContextQueue)
                throws IllegalProtocolException {
            // No bytes are read here; the signature stage checks for its own two bytes.
            return SIGNATURE_AND_VERSION.decode(in, messageContextQueue);
        }
        
    },
    
    SIGNATURE_AND_VERSION {
        
        @Override
        public LightWeightNpcProtocolDecodingState decode(List<ByteBuffer> in
                , LinkedList<DecodingMessageQueueContext> messageContextQueue) throws IllegalProtocolException {
            // With only one byte present this returns SIGNATURE_AND_VERSION, and the context
            // queued by WAIT stays in place so the next call resumes here.
            if (ByteBufferUtils.canRead(in, 2)) {
                messageContextQueue.getLast().changeStateInitilize();
                return finishDecode(in, messageContextQueue);
            }
            return this;
        }
        
        @Override
        public LightWeightNpcProtocolDecodingState finishDecode(List<ByteBuffer> in, LinkedList<DecodingMessageQueueContext> messageContextQueue)
                throws IllegalProtocolException {
            ByteBuffer headBuffer = read(in, 2);
            // The byte is sign-extended to int, so it is compared with (byte) 0xCF, which is -49,
            // rather than with 207; the error message masks it back to two hex digits.
            int signature = headBuffer.get();
            if (signature != (byte) 0xCF) {
                throw new IllegalProtocolException("Wrong signature: 0x"
                        + Integer.toHexString(signature & 0xFF) + " (expected: 0x"
                        + Integer.toHexString(0xCF) + ')');
            }
            headBuffer.get(); // The version byte is skipped.
            // The transport length is tried at once, whether or not more bytes have arrived yet.
            return TRANSPORT_LENGTH.decode(in, messageContextQueue);
        }
    },
    
    TRANSPORT_LENGTH {
        
        @Override
        public LightWeightNpcProtocolDecodingState decode(List<ByteBuffer> in
                , LinkedList<DecodingMessageQueueContext> messageContextQueue) throws IllegalProtocolException {
            if (!ByteBufferUtils.canRead(in, 2)) {
                return this;
            }
            ByteBuffer transportLengthBuffer = read(in, 2);
            // The length is treated as including the four header bytes: a value of 12 leaves 12 -
            // 4 = 8 option bytes, and exactly 4 means no options at all.
            int transportLength = transportLengthBuffer.getShort();
            // Options are parsed only once all of their bytes are buffered, so OPTIONS can read
            // straight through without waiting.
            if (ByteBufferUtils.canRead(in, transportLength - 4)) {
                // With no options there can be no payload length option, so the payload is read as
                // chunks.
                if (transportLength == 4) {
                    messageContextQueue.getLast().changeStateReadAndDecoding();
                    return CHUNKED_PAYLOAD.decode(in, messageContextQueue);
                }
                DecodingMessageQueueContext messageContext = messageContextQueue.getLast();
                messageContext.setOptionSize(transportLength - 4);
                return OPTIONS.decode(in, messageContextQueue);
            }
            // If not enough option buffer, wait for reading more.
            transportLengthBuffer.position(transportLengthBuffer.position() - 2);
            // The length bytes are rewound and the buffer is put back at the head of the list, so
            // the next call to TRANSPORT_LENGTH rereads them; the signature and version bytes stay
            // consumed.
            in.add(0, transportLengthBuffer);
            return this;
        }
        
        @Override
        public LightWeightNpcProtocolDecodingState finishDecode(List<ByteBuffer> in, LinkedList<DecodingMessageQueueContext> messageContextQueue)
                throws IllegalProtocolException {
            // decode moves straight on to the next state, so finishDecode has no role here and
            // throws.
            throw new UnsupportedOperationException(name() + ".finishDeocde not supported.");
        }
    },
    
    OPTIONS {
        
        @Override
        public LightWeightNpcProtocolDecodingState decode(List<ByteBuffer> in
                , LinkedList<DecodingMessageQueueContext> messageContextQueue) throws IllegalProtocolException {
            // Relies on TRANSPORT_LENGTH having confirmed that every option byte is buffered; if
            // bytes are short, read throws IllegalProtocolException instead of waiting.
            DecodingMessageQueueContext messageContext = messageContextQueue.getLast();
            DefaultNpcMessage message = messageContext.getNpcMessage();
            // Counts down as flag words and options are consumed; whatever remains after the
            // standard options is taken as user options.
            int totalOptionSize = messageContext.getOptionSize();
            boolean hasPayloadLength = false;
            
            do {
                // Bits are tested from the most significant one: bit i set (shift left by i, then
                // mask the top bit) means option i follows as a size byte plus that many value
                // bytes, in index order. The lowest bit is not tested in the loop; it says another
                // standard flag word follows. For example, 0xA0000000 sets i = 0 and i = 2, so a
                // payload length and then a filter status follow.
                int standardOptionFlags = read(in, 4).getInt();
                totalOptionSize -= 4;
                for (int i = 0; i < 31; i++) {
                    if ((standardOptionFlags << i & 0x80000000L) != 0) {
                        int eachOptionSize = read(in, 1).get();
                        switch (i) {
                        case 0:
                            // When a length option is present, the payload is read in PAYLOAD as
                            // one block of this many bytes instead of as chunks.
                            int payloadLength = read(in, eachOptionSize).getInt();
                            if (payloadLength < 0) {
                                throw new IllegalProtocolException("Wrong payloadLength: "
                                        + payloadLength + " (expected: 0+)");
                            }
                            hasPayloadLength = true;
                            messageContext.setPayloadLength(payloadLength);
                            break;
                        case 1:
                            ByteBuffer eachOption = read(in, eachOptionSize);
                            String payloadType;
                            try {
                                // The type is decoded with DEFAULT_PAYLOAD_CHARSET, and only
                                // "hessian", in any letter case, is accepted.
                                payloadType = new String(eachOption.array(), eachOption.arrayOffset()
                                        + eachOption.position(), eachOptionSize
                                        , Constant.DEFAULT_PAYLOAD_CHARSET.name());
                            } catch (UnsupportedEncodingException e) {
                                throw new IllegalProtocolException("Unsupported Charset: "
                                        + Constant.DEFAULT_PAYLOAD_CHARSET.name(), e);
                            }
                            if (!"hessian".equalsIgnoreCase(payloadType)) {
                                throw new IllegalProtocolException("Unsupported payload type: " + payloadType);
                            }
                            break;
                        case 2:
                            // Stored on the message; LightWeightSecureNpcProcessor encrypts or
                            // decrypts only when this is 1 and transport control is 0.
                            int payloadFilterStatus = read(in, eachOptionSize).getInt();
                            message.setPayloadFilterStatus(payloadFilterStatus);
                            break;
                        case 3:
                            // Only 0, meaning not fragmented, is accepted.
                            int payloadFragmentation = read(in, eachOptionSize).get();
                            if (payloadFragmentation != 0) {
                                throw new IllegalProtocolException("Unsupported payload fragmentation: "
                                        + payloadFragmentation);
                            }
                            break;
                        case 4:
                            byte[] checksumBytes = new byte[eachOptionSize];
                            read(in, eachOptionSize).get(checksumBytes);
                            message.setPayloadChecksum(checksumBytes);
                            break;
                        case 5:
                            // The code page is read as an unsigned 16-bit value; 0 leaves the
                            // message's charset as it was.
                            int payloadCodePage = 0xFFFF & read(in, eachOptionSize).getShort();
                            if (payloadCodePage != 0) {
                                message.setPayloadCharset(CharsetUtils.getCharset(payloadCodePage));
                            }
                            break;
                        case 9:
                            message.setTransportControl(read(in, eachOptionSize).get());
                            break;
                        case 10:
                            int transactionId  = read(in, eachOptionSize).getInt();
                            message.setTransactionId(transactionId);
                            break;
                        case 13:
                            ByteBuffer nameSpaceBuffer = read(in, eachOptionSize);
                            // Decoded with the platform default charset; the bytes come from the
                            // backing array, which does not move the position, so the position is
                            // advanced by hand afterwards.
                            String nameSpace = new String(nameSpaceBuffer.array(),
                              nameSpaceBuffer.arrayOffset() + nameSpaceBuffer.position(), eachOptionSize);
                            nameSpaceBuffer.position(nameSpaceBuffer.position() + eachOptionSize);
                            message.setNamespace(nameSpace);
                            break;
                        default:
                            // Other indices, 6 to 8, 11, 12 and 14 to 30, are skipped by reading
                            // and discarding their value bytes.
                            read(in, eachOptionSize);
                            break;
                        }
                        // Each option costs one size byte plus its value, so a four-byte payload
                        // length uses 5 bytes of the option budget.
                        totalOptionSize -= 1 + eachOptionSize;
                    }
                }
                // A clear lowest bit marks the last standard flag word.
                if ((standardOptionFlags & 0x01) == 0) {
                    break;
                }
            } while (true);

            // A remaining budget means user options follow, in up to 31 flag words of 30 option
            // bits each.
            if (totalOptionSize != 0) {
                for (int i = 0; i < 31; i++) {
                    int userOptionFlags = read(in, 4).getInt();
                    totalOptionSize -= 4;
                     // Bits are again tested from the top, down to shift 29; word i and bit j give
                     // UserOptionIndex(i + 1, j + 1), so 0x40000000 in the first word becomes (1,
                     // 2).
                     for (int j = 0; j < 30; j++) {
                         if ((userOptionFlags << j & 0x80000000L) != 0) {
                             // Masked so the size ranges from 0 to 255.
                             int eachOptionSize = read(in, 1).get() & 0xFF;
                             byte[] userOption = new byte[eachOptionSize];
                             ByteBuffer userOptionBuffer = read(in, eachOptionSize);
                             userOptionBuffer.get(userOption);
                             message.setUserOption(new UserOptionIndex(i + 1, j + 1), userOption);
                             totalOptionSize -= 1 + eachOptionSize;
                         }
                     }
                     // As with the standard words, a clear lowest bit ends the user flag words.
                     if ((userOptionFlags & 0x01) == 0) {
                         break;
                     }
                 }
            }
            // A payload length option selects the fixed-size PAYLOAD state; otherwise the payload
            // is read as zero-terminated chunks.
            messageContext.changeStateReadAndDecoding();
            if (hasPayloadLength) {
                return PAYLOAD.decode(in, messageContextQueue);
            } else {
                return CHUNKED_PAYLOAD.decode(in, messageContextQueue);
            }
        }
        
        @Override
        public LightWeightNpcProtocolDecodingState finishDecode(List<ByteBuffer> in, LinkedList<DecodingMessageQueueContext> messageContextQueue)
                throws IllegalProtocolException {
            throw new UnsupportedOperationException();
        }
    },
    
    CHUNKED_PAYLOAD {
        
        @Override
        public LightWeightNpcProtocolDecodingState decode(List<ByteBuffer> in
                , LinkedList<DecodingMessageQueueContext> messageContextQueue) throws IllegalProtocolException {
            // Each complete chunk is added to the context as it arrives, so one payload can span
            // many calls that each return CHUNKED_PAYLOAD.
            DecodingMessageQueueContext messageContext = messageContextQueue.getLast();
            while (true) {
                if (ByteBufferUtils.canRead(in, 2)) {
                    ByteBuffer chunkPayloadLengthBuffer = read(in, 2);
                    // Each chunk is an unsigned 16-bit length followed by that many bytes, and a
                    // length of 0 ends the payload. For example, 00 03 'a' 'b' 'c' 00 00 adds one
                    // three-byte chunk and then finishes.
                    int chunkPayloadLength = 0xFFFF & chunkPayloadLengthBuffer.getShort();
                    if (chunkPayloadLength == 0) {
                        return finishDecode(in, messageContextQueue);
                    }
                    if (!ByteBufferUtils.canRead(in, chunkPayloadLength)) {
                        // An incomplete chunk is left whole: its length bytes are rewound and
                        // pushed back, so the next call starts again at the same chunk.
                        chunkPayloadLengthBuffer.position(chunkPayloadLengthBuffer.position() - 2);
                        in.add(0, chunkPayloadLengthBuffer);
                        break;
                    }
                    List<ByteBuffer> chunkPayload = getSpecificSizeBuffer(in, chunkPayloadLength);
                    messageContext.addDecodeBuffer(chunkPayload);
                } else {
                    break;
                }
            }
            
            return this;
        }
        
        @Override
        public LightWeightNpcProtocolDecodingState finishDecode(List<ByteBuffer> in
                , LinkedList<DecodingMessageQueueContext> messageContextQueue) throws IllegalProtocolException {
            // Marks the message done, drops drained buffers from the head of the list and starts
            // the next frame on the remaining bytes; WAIT returns itself when nothing remains.
            messageContextQueue.getLast().changeStateFinish();
            return WAIT.decode(compactBuffer(in), messageContextQueue);
        }
        
    },
    
    PAYLOAD {
        
        @Override
        public LightWeightNpcProtocolDecodingState decode(List<ByteBuffer> in
                , LinkedList<DecodingMessageQueueContext> messageContextQueue) throws IllegalProtocolException {
            DecodingMessageQueueContext messageContext = messageContextQueue.getLast();
            // Nothing is taken until the whole payload is buffered, so a partial payload leaves
            // the input untouched.
            if (!ByteBufferUtils.canRead(in, messageContext.getPayloadLength()))  {
                return this;
            }
            List<ByteBuffer> payload = getSpecificSizeBuffer(in, messageContext.getPayloadLength());
            messageContext.addDecodeBuffer(payload);
            return finishDecode(in, messageContextQueue);
        }
        
        @Override
        public LightWeightNpcProtocolDecodingState finishDecode(
                List<ByteBuffer> in, LinkedList<DecodingMessageQueueContext> messageContextQueue)
                throws IllegalProtocolException {
            messageContextQueue.getLast().changeStateFinish();
            // Same ending as chunked payloads: the message is marked finished and decoding
            // continues with the next frame.
            return WAIT.decode(compactBuffer(in), messageContextQueue);
        }
        
    };
    
    /**
     * Reads this state's part of the frame from in and returns the state to resume with when more
     * bytes arrive.
     */
    public abstract LightWeightNpcProtocolDecodingState decode(List<ByteBuffer> in
            , LinkedList<DecodingMessageQueueContext> messageContextQueue) throws IllegalProtocolException;
    
    /**
     * Completes this stage, then moves on to the state that follows it.
     */
    public abstract LightWeightNpcProtocolDecodingState finishDecode(List<ByteBuffer> in
            , LinkedList<DecodingMessageQueueContext> messageContextQueue) throws IllegalProtocolException;
    
    @SuppressWarnings("synthetic-access")
    public List<ByteBuffer> compactBuffer(List<ByteBuffer> in) {
        Iterator<ByteBuffer> bufferIterator = in.iterator();
        while(bufferIterator.hasNext()) {
            ByteBuffer headBuffer = bufferIterator.next();
            if (headBuffer.remaining() == 0) {
                bufferIterator.remove();
            } else {
                break;
            }
        }
        return in;
    }
    @SuppressWarnings("synthetic-access")
    public ByteBuffer read(List<ByteBuffer> in, int size) throws IllegalProtocolException {
        if (in.isEmpty()) {
            throw new IllegalProtocolException("ByteBuffer List is empty.");
        }
        if (in.get(0).remaining() > size) {
            ByteBuffer headBuffer = in.get(0);
            return ByteBufferUtils.getDuplicateBuffer(headBuffer, size);
        } else if (in.get(0).remaining() == size) {
            ByteBuffer headBuffer = in.get(0);
            in.remove(0);
            return headBuffer;
        } else {
            if (ByteBufferUtils.canRead(in, size)) {
                ByteBuffer readBuffer = ByteBuffer.allocate(size); 
                int remainingSize = size;
                Iterator<ByteBuffer> bufferIterator = in.iterator();
                do {
                    if (!bufferIterator.hasNext()) {
                        throw new IllegalProtocolException("decode error");
                    }
                    ByteBuffer headBuffer = bufferIterator.next();
                    int readSize = Math.min(headBuffer.remaining(), remainingSize);
                    // Copying goes through the backing arrays, so the buffers must be
                    // array-backed; ByteBuffer.array throws otherwise.
                    readBuffer.put(headBuffer.array(), headBuffer.arrayOffset() + headBuffer.position(), readSize);
                    remainingSize -= readSize;
                    headBuffer.position(headBuffer.position() + readSize);
                    if (headBuffer.remaining() == 0) {
                        bufferIterator.remove();
                    }
                } while (remainingSize != 0 || readBuffer.remaining() != 0);
                readBuffer.flip();
                return readBuffer;
            } else {
                throw new IllegalProtocolException();
            }
        }
    }
    
    @SuppressWarnings("synthetic-access")
    List<ByteBuffer> getSpecificSizeBuffer(List<ByteBuffer> in, int size) throws IllegalProtocolException {
        if (size == 0) {
            return new ArrayList<ByteBuffer>();
        }
        if (in.isEmpty()) {
            throw new IllegalStateException("ByteBuffer List is empty.");
        }
        if (in.get(0).remaining() >= size) {
            ByteBuffer headBuffer = in.get(0);
            return Arrays.asList(ByteBufferUtils.getDuplicateBuffer(headBuffer, size));
        } else {
            List<ByteBuffer> portionOfBuffer = new ArrayList<ByteBuffer>();
            int remainingSize = size;
            Iterator<ByteBuffer> bufferIterator = in.iterator();
            while (bufferIterator.hasNext()) {
                ByteBuffer headBuffer = bufferIterator.next();
                if (headBuffer.remaining() == 0) {
                    bufferIterator.remove();
                    continue;
                }
                int readSize = Math.min(headBuffer.remaining(), remainingSize);
                ByteBuffer duplicateBuffer = ByteBufferUtils.getDuplicateBuffer(headBuffer, readSize);
                portionOfBuffer.add(duplicateBuffer);
                remainingSize -= readSize;
                if (headBuffer.remaining() == 0) {
                    bufferIterator.remove();
                }
                if (remainingSize == 0) {
                    return portionOfBuffer;
                }
            }
            // Reached when the list runs out before size bytes have been gathered.
            throw new IllegalProtocolException("decode error");
        }
    }
}
