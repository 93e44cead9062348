/*
 * Extracts the bodies of chunked messages from byte buffers that may arrive in pieces, keeping its
 * progress between calls in a state enum and a StreamFutureContext. Each chunk is a type byte, a
 * two-byte big-endian length and that many body bytes; 'b' or 's' means more chunks follow and 'B'
 * or 'S' marks the last one. read feeds one buffer through the state machine. Each state either
 * consumes what it can and hands over to the next state within the same call, or returns itself to
 * wait for more bytes. Body bytes gathered during a call are joined and returned, and isFinish
 * reports when the last chunk's body has been fully read.
 */
package com.nhncorp.lucy.npc.stream;

import com.nhncorp.lucy.npc.IllegalProtocolException;
import com.nhncorp.lucy.npc.util.ByteArrayUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Server로부터 응답받은 {@link ByteBuffer}에서 Chunked Message만 추출한다.<br>
 * 
 */
public class ChunkedMessageReader {

    /**
     * Each state's decode returns the state to resume from on the next call. nextState chains to
     * the following state within the same call, so one buffer can carry several chunks.
     */
    public enum ReadChunkedMessageState {
        START {
            @Override
            ReadChunkedMessageState decode(ByteBuffer byteBuffer, StreamFutureContext context)
                    throws IllegalProtocolException {
                // An empty buffer leaves the reader at START and consumes nothing.
                if (byteBuffer.remaining() > 0) {
                    return nextState(byteBuffer, context);
                } else {
                    return this;
                }
            }

            @Override
            ReadChunkedMessageState nextState(ByteBuffer byteBuffer, StreamFutureContext context)
                    throws IllegalProtocolException {
                return READ_CHUNKED_SIZE.decode(byteBuffer, context);
            }
        },
        READ_CHUNKED_SIZE {
            @Override
            ReadChunkedMessageState decode(ByteBuffer byteBuffer, StreamFutureContext context)
                    throws IllegalProtocolException {
                int remainingSize = 0;
                // The header is read only when all three bytes are present. With fewer, nothing is
                // consumed, and the caller must offer those bytes again together with later data.
                if (byteBuffer.remaining() >= 3) {
                    byte chunkType = byteBuffer.get();

                    // The last-chunk flag is set before the body is read; READ_CHUNKED_DATA checks
                    // it once the body is complete to choose between FINISH and another header.
                    if (ChunkedMessageReader.isChunkedLastMessage(chunkType)) {
                        context.setLast(true);
                    } else if (!ChunkedMessageReader.isChunkedPartialMessage(chunkType)) {
                        throw new IllegalProtocolException("Unexpected value: " + (char) chunkType
                                + " (expected: V or B or b or S or s or z)");
                    }

                    int first = 0xFF & byteBuffer.get();
                    int second = 0xFF & byteBuffer.get();
                    // The length is big-endian: bytes 0x01 and 0x02 give 1 << 8 | 2 = 258, so a
                    // chunk body holds at most 65535 bytes. Masking with 0xFF first keeps a byte
                    // such as 0x80 from sign-extending into a negative int.
                    remainingSize = first << 8 | second;
                    context.setRemaningSize(remainingSize);

                    return nextState(byteBuffer, context);
                } else {
                    return this;
                }
            }

            @Override
            ReadChunkedMessageState nextState(ByteBuffer byteBuffer, StreamFutureContext context)
                    throws IllegalProtocolException {
                return READ_CHUNKED_DATA.decode(byteBuffer, context);
            }
        },
        READ_CHUNKED_DATA {
            @Override
            ReadChunkedMessageState decode(ByteBuffer byteBuffer, StreamFutureContext context)
                    throws IllegalProtocolException {
                int chunkRemainingSize = context.getRemaningSize();
                int bufferRemainingSize = byteBuffer.remaining();
                // Only bytes that are both in the buffer and still owed to this chunk are copied,
                // so the bytes of a following header stay in the buffer. Example: with 258 owed
                // and 100 available, 100 are copied and 158 remain owed.
                int remainingSize = Math.min(chunkRemainingSize, bufferRemainingSize);
                byte[] payload = new byte[remainingSize];
                byteBuffer.get(payload);
                context.addByteArrays(payload);
                chunkRemainingSize -= remainingSize;

                // copy를 완료했지만 아직 읽어야 할 사이즈가 남아있는 경우, 나머지만큼 Buffer에 들어올 때까지 대기한다.
                // 또한 읽을 수 있는 데이터가 하나도 안 남았지만, 아직 읽어야 할 사이즈가 남아있는 경우에도 대기한다.
                if (chunkRemainingSize > 0 && byteBuffer.remaining() == 0) {
                    // The outstanding count is saved so that the next call continues the same
                    // chunk body.
                    context.setRemaningSize(chunkRemainingSize);
                    return this;
                } else if (chunkRemainingSize == 0 && byteBuffer.remaining() >= 0) {
                    // A finished body moves on even when the buffer is now empty, and the next
                    // state then waits for its own bytes.
                    return nextState(byteBuffer, context);
                } else {
                    // Invalid state
                    return ERROR.decode(byteBuffer, context);
                }
            }

            @Override
            ReadChunkedMessageState nextState(ByteBuffer byteBuffer, StreamFutureContext context)
                    throws IllegalProtocolException {
                // After the last chunk's body the reader stops at FINISH and leaves any further
                // bytes in the buffer unread.
                if (context.isLast()) {
                    return FINISH.decode(byteBuffer, context);
                } else {
                    return READ_CHUNKED_SIZE.decode(byteBuffer, context);
                }
            }
        },
        FINISH {
            @Override
            ReadChunkedMessageState decode(ByteBuffer byteBuffer, StreamFutureContext context)
                    throws IllegalProtocolException {
                // FINISH and ERROR are terminal: decode consumes nothing, and nextState is not
                // supported.
                return this;
            }

            @Override
            ReadChunkedMessageState nextState(ByteBuffer byteBuffer, StreamFutureContext context)
                    throws IllegalProtocolException {
                throw new UnsupportedOperationException();
            }
        },
        ERROR {
            @Override
            ReadChunkedMessageState decode(ByteBuffer byteBuffer, StreamFutureContext context)
                    throws IllegalProtocolException {
                return this;
            }

            @Override
            ReadChunkedMessageState nextState(ByteBuffer byteBuffer, StreamFutureContext context)
                    throws IllegalProtocolException {
                throw new UnsupportedOperationException();
            }
        };

        abstract ReadChunkedMessageState decode(ByteBuffer byteBuffer, StreamFutureContext context)
                throws IllegalProtocolException;

        abstract ReadChunkedMessageState nextState(ByteBuffer byteBuffer, StreamFutureContext context)
                throws IllegalProtocolException;

    }

    /**
     * The reader begins at START, and each read call advances this state and keeps it for the next
     * call.
     */
    private ReadChunkedMessageState state = ReadChunkedMessageState.START;
    private final StreamFutureContext context = new StreamFutureContext();

    /**
     * Chunked Message를 읽어 들여 chunk 본문만 합쳐서 반환한다.
     * 
     * @param in
     *            chunked message가 담긴 {@link ByteBuffer}
     * 
     * @return 이번에 읽어 들인 chunk 본문
     * @throws IllegalProtocolException
     *             chunk 형식이 잘못된 경우
     * @throws BufferUnderflowException
     *             읽어 들인 본문이 없는 경우
     */
    byte[] read(ByteBuffer in) throws IllegalProtocolException {
        // A reader that has already delivered the last chunk cannot be read again.
        if (state == ReadChunkedMessageState.FINISH) {
            throw new IllegalStateException("Invalid State = " + state);
        }
        // Decoding Chunked Message
        state = state.decode(in, context);
        if (state == ReadChunkedMessageState.ERROR) {
            // An ERROR state is reported to the caller as a protocol exception.
            throw new IllegalProtocolException();
        }

        // decode 중에 모은 byte[]들을 하나로 합친다
        List<byte[]> resultPayload = context.getByteArrays();
        // The body pieces gathered during this call, possibly from several chunks, are joined into
        // one array, and the list is then emptied.
        byte[] copiedByteArray = ByteArrayUtils.combineAllByteArrays(resultPayload);
        resultPayload.clear();

        // A call that consumed only headers, or nothing at all, yields no body bytes and is
        // reported as BufferUnderflowException rather than as an empty array.
        if (copiedByteArray.length == 0) {
            throw new BufferUnderflowException();
        } else {
            return copiedByteArray;
        }
    }

    /**
     * 'B' and 'S' mark the final chunk.
     */
    static boolean isChunkedLastMessage(byte typeChar) {
        if (typeChar == 'B') {
            return true;
        } else if (typeChar == 'S') {
            return true;
        }
        return false;
    }

    /**
     * 'b' and 's' mark a chunk with more to follow; READ_CHUNKED_SIZE rejects any other type byte.
     */
    static boolean isChunkedPartialMessage(byte typeChar) {
        if (typeChar == 'b') {
            return true;
        } else if (typeChar == 's') {
            return true;
        }
        return false;
    }

    /**
     * Returns true once the last chunk's body has been fully read.
     */
    public boolean isFinish() {
        if (state == ReadChunkedMessageState.FINISH) {
            return true;
        } else {
            return false;
        }
    }
}
