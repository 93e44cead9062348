/*
 * Presents the bodies of a chunked message as one InputStream, pulling chunks through a
 * StreamFuture with a ChunkedMessageReader whenever the buffer runs out. The constructor fetches
 * the first chunk. read, read(byte[],...) and available fetch the next chunk only when the current
 * buffer is empty, and readMoreMessage keeps any unread bytes ahead of the new chunk. A
 * StreamObjectState tracks progress: READ_MESSAGE while chunks remain, FINISH once the reader has
 * seen the last chunk, and CLOSE after close has drained the rest.
 */
package com.nhncorp.lucy.npc.stream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Chunked 형식으로 전달되는 binary를 {@link InputStream}으로 읽을 수 있게 한다.
 */
public class HessianBinaryInputStream extends InputStream implements NpcStreamDataStruct {

    private final ChunkedMessageReader chunkedMessageReader = new ChunkedMessageReader();

    private final StreamFuture callBackFuture;

    private StreamObjectState currentState = StreamObjectState.NONE;

    /**
     * Holds the bytes not yet read. readMoreMessage replaces or extends it, and close sets it to
     * null.
     */
    private ByteBuffer buf;

    public HessianBinaryInputStream(StreamFuture callBackFuture) {
        this.callBackFuture = callBackFuture;
        // START and then READ_MESSAGE are set before the first fetch, so reading can begin as soon
        // as the constructor returns.
        changeState(StreamObjectState.START);

        // Read the first chunk
        changeState(StreamObjectState.READ_MESSAGE);
        byte[] byteArray = this.callBackFuture.readChunkedMessage(chunkedMessageReader);
        buf = ByteBuffer.wrap(byteArray);
    }

    @Override
    public int read() throws IOException {
        if (checkState(StreamObjectState.READ_MESSAGE)) {
            if (buf.remaining() <= 0) {
                // Only an empty buffer triggers a fetch, and end of stream is reported only after
                // the reader has seen the last chunk.
                if (chunkedMessageReader.isFinish()) {
                    changeState(StreamObjectState.FINISH);
                    return -1; // End of Stream
                } else {
                    readMoreMessage();
                }
            }
        } else if (checkState(StreamObjectState.FINISH)) {
            if (buf.remaining() <= 0) {
                return -1; // End of Stream
            }
        } else {
            // 상태 정상 아님
            throw new IOException("Invalid State=" + currentState);
        }

        // Masking turns a signed byte into 0..255, so byte 0xFF (-1) becomes 255 and -1 stays free
        // to mean end of stream.
        return buf.get() & 0xFF;
    }

    @Override
    public int read(byte[] targetBuf, int offset, int length) throws IOException {
        if (targetBuf == null) {
            throw new NullPointerException();
        } else if (offset < 0 || length < 0 || length > targetBuf.length - offset) {
            throw new IndexOutOfBoundsException();
        } else if (length == 0) {
            return 0;
        } else {
            int canReadlengh = 0; // buf에서 읽을 수 있는 개수

            if (checkState(StreamObjectState.READ_MESSAGE)) {
                if (buf.remaining() <= 0) {
                    if (chunkedMessageReader.isFinish()) {
                        changeState(StreamObjectState.FINISH);
                        return -1;
                    } else {
                        readMoreMessage();
                    }
                }
            } else if (checkState(StreamObjectState.FINISH)) {
                if (buf.remaining() <= 0) {
                    return -1; // End of Stream
                }
            } else {
                // 상태 정상 아님
                throw new IOException("Invalid State=" + currentState);
            }

            // Bytes are copied only from the current buffer, so a read can return fewer bytes than
            // asked at a chunk boundary. For example, length 10 with 4 bytes buffered returns 4,
            // and the next call fetches the next chunk.
            canReadlengh = Math.min(length, buf.remaining());

            // Copying straight from the backing array relies on buf being array-backed, which
            // holds for both wrap and allocate as used here.
            System.arraycopy(buf.array(), buf.arrayOffset() + buf.position(), targetBuf, offset, canReadlengh);
            buf.position(buf.position() + canReadlengh);

            return canReadlengh;
        }
    }

    @Override
    public long skip(long length) throws IOException {
        if (length <= 0) {
            return 0;
        }
        // Only bytes already buffered are skipped and no further chunk is fetched, so this may
        // skip fewer bytes than requested.
        int canSkiplength = (int) Math.min(length, buf.remaining());
        buf.position(buf.position() + canSkiplength);
        return canSkiplength;
    }

    /**
     * 버퍼에 남은 byte 수를 반환한다. 버퍼가 비었으면 다음 chunk를 먼저 읽어 들인다.
     */
    @Override
    public int available() throws IOException {
        if (checkState(StreamObjectState.READ_MESSAGE)) {
            // 남은 메시지가 있는지 확인
            if (0 >= buf.remaining()) {
                if (chunkedMessageReader.isFinish()) {
                    // Finish!
                    changeState(StreamObjectState.FINISH);
                    return 0;
                } else {
                    readMoreMessage();
                }
            }

            // After a fetch, the count returned is that of the new buffer.
            return buf.remaining();
        } else if (checkState(StreamObjectState.FINISH)) {
            return buf.remaining();
        } else {
            // 상태 정상 아님
            throw new IOException("Invalid State=" + currentState);
        }
    }

    /**
     * 남은 메시지는 건너 뛰고, stream과 연관된 모든 상태를 종료시키기만 한다.
     */
    @Override
    public void close() throws IOException {
        // 이미 닫혔거나 오류 상태이면 아무것도 하지 않는다.
        if (checkState(StreamObjectState.CLOSE) || checkState(StreamObjectState.ERROR)) {
            return;
        }

        // 아직 메시지가 남았으면
        while (hasMoreMessage()) {
            // Each pass fetches one chunk and discards every buffered byte. hasMoreMessage
            // switches the state to FINISH once the last chunk has been read, which ends the loop.
            readMoreMessage();
            skip(buf.remaining());
        }

        changeState(StreamObjectState.FINISH);
        // After CLOSE, read and available throw IOException, because that state falls to their
        // invalid-state branch.
        buf = null;

        changeState(StreamObjectState.CLOSE);
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void mark(int readlimit) {
    }

    /** {@inheritDoc} */
    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    /** {@inheritDoc} */
    @Override
    public boolean markSupported() {
        // mark does nothing and reset always fails, which matches this false.
        return false;
    }

    /**
     * 남은 chunk를 모두 읽어 들여 버퍼에 추가한다.
     */
    public void readRemainingMessage() {
        // 아직 메시지가 남았으면
        while (hasMoreMessage()) {
            // Unlike close, this keeps the fetched chunks: each one is appended after the bytes
            // still unread, so the buffer ends up holding the whole remaining message.
            readMoreMessage();
        }
    }

    /**
     * 읽어들이지 않은 전체 메시지가 남았으면 true를 반환한다.
     */
    public boolean hasMoreMessage() {
        // Besides answering the question, this moves the stream to FINISH when the reader is done,
        // so calling it can change the state.
        if (checkState(StreamObjectState.READ_MESSAGE)) {
            if (chunkedMessageReader.isFinish()) {
                // All Messages was read
                changeState(StreamObjectState.FINISH);
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Read more message and Put message to Buffer
     */
    private void readMoreMessage() {
        byte[] byteArray = callBackFuture.readChunkedMessage(chunkedMessageReader);
        if (buf.remaining() > 0) {
            // appends remaining byte[] to new ChunkedMessage.
            ByteBuffer newBuf = ByteBuffer.allocate(buf.remaining() + byteArray.length);
            newBuf.put(buf);
            newBuf.put(byteArray);
            // Buf를 다시 reset한다.
            newBuf.flip();
            buf = newBuf;
        } else {
            // With nothing left over, the chunk array is wrapped without copying.
            buf = ByteBuffer.wrap(byteArray);
        }
    }

    public boolean checkState(StreamObjectState expectedState) {
        if (expectedState == currentState) {
            return true;
        } else {
            return false;
        }
    }

    public void changeState(StreamObjectState nextState) {
        // The resulting state comes from StreamObjectState.changeState rather than being assigned
        // directly.
        currentState = currentState.changeState(nextState);
    }
}
