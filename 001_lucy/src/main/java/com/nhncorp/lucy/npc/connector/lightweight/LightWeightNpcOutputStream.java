/*
 * Buffers output in 8192 bytes, writes big-endian values and sends the buffered data to the
 * wrapped stream. The payload is split into chunks, each headed by a two-byte length. Callers
 * write the header, call markChunkedOffset, write the payload, then call finishFlush. Each flush
 * during the payload fills in the current chunk's length and reserves the next one, so a payload
 * that passes buffer boundaries becomes several chunks. finishFlush adds a zero-length chunk as
 * end mark and resets the state.
 */
package com.nhncorp.lucy.npc.connector.lightweight;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

public class LightWeightNpcOutputStream extends OutputStream implements DataOutput {
    private final OutputStream os;
    private byte buffer[];
    /**
     * Next free position in buffer, which is also the number of bytes waiting to be sent.
     */
    private int index;
    /**
     * Buffer position of the two reserved bytes that will receive the current chunk's length.
     */
    private int chunkOffset = 0;
    /**
     * Running total of bytes handed to os, cleared again by reset.
     */
    private int count;

    /**
     * 생성자
     */
    public LightWeightNpcOutputStream(OutputStream os) {
        this.os = os;
        this.buffer = new byte[8192];
    }

    /**
     * When the buffer is full it is flushed first, which also reserves a new chunk length at
     * offset 0.
     */
    public void write(int value) throws IOException {
        if ((buffer.length - index) > 0) {
            buffer[index++] = (byte) value;
        } else {
            flush();
            buffer[index++] = (byte) value;
        }
    }

    /**
     * Overwrites an already reserved position without moving index.
     */
    public void write(int value, int offset) throws IOException {
        if ((offset < buffer.length) || (offset <= index)) {
            buffer[offset] = (byte) value;
        } else {
            throw new IOException("write posion is invalid." + " write position=" + offset + ", buffer length=" + buffer.length
                    + ", buffer index=" + index);
        }
    }

    /**
     * Copies as much as fits, flushes, and continues after the new chunk slot. For example, with
     * index 8000 and 500 bytes: 192 bytes fill the buffer, flush sets index to 2, and the other
     * 308 bytes land at 2..309.
     */
    public void write(byte value[]) throws IOException {
        int remainValueSize = 0;
        int remainBufferSize = 0;
        int writeSize = 0;
        remainValueSize = value.length;
        while (remainValueSize > 0) {
            if (buffer.length - index >= remainValueSize) {
                System.arraycopy(value, writeSize, buffer, index, remainValueSize);
                index += remainValueSize;
                break;
            } else {
                remainBufferSize = buffer.length - index;
                System.arraycopy(value, writeSize, buffer, index, remainBufferSize);
                index += remainBufferSize;
                flush();
                writeSize += remainBufferSize;
            }

            remainValueSize -= remainBufferSize;
        }
    }

    /**
     * Same splitting as write(byte[]), reading from value starting at offset.
     */
    public void write(byte value[], int offset, int length) throws IOException {
        int remainValueSize = 0;
        int remainBufferSize = 0;
        int writeSize = 0;

        remainValueSize = length;
        while (remainValueSize > 0) {
            if (buffer.length - index >= remainValueSize) {
                System.arraycopy(value, offset + writeSize, buffer, index, remainValueSize);
                index += remainValueSize;
                break;
            } else {
                remainBufferSize = buffer.length - index;
                System.arraycopy(value, offset + writeSize, buffer, index, remainBufferSize);
                index += remainBufferSize;
                flush();
                writeSize += remainBufferSize;
            }

            remainValueSize -= remainBufferSize;
        }
    }

    public void writeBoolean(boolean value) throws IOException {
        throw new UnsupportedOperationException(getClass().getName() + ".writeBoolean method not supported.");
    }

    public void writeByte(int value) throws IOException {
        write(value);
    }

    /**
     * Falls back to two single-byte writes when fewer than two bytes are free, so a flush can
     * split the value across chunks.
     */
    public void writeShort(int value) throws IOException {
        if ((buffer.length - index) > 1) {
            buffer[index++] = (byte) ((value >>> 8) & 0xFF);
            buffer[index++] = (byte) (value & 0xFF);
        } else {
            write((value >>> 8) & 0xFF);
            write(value);
        }
    }

    /**
     * Patches two bytes at an earlier offset with no bounds check and without moving index.
     */
    public void writeShort(int value, int offset) throws IOException {
        buffer[offset++] = (byte) ((value >>> 8) & 0xFF);
        buffer[offset++] = (byte) (value & 0xFF);
    }

    public void writeChar(int value) throws IOException {
        throw new UnsupportedOperationException(getClass().getName() + ".writeBoolean method not supported.");
    }

    public void writeInt(int value) throws IOException {
        if ((buffer.length - index) > 3) {
            buffer[index++] = (byte) ((value >>> 24) & 0xFF);
            buffer[index++] = (byte) ((value >>> 16) & 0xFF);
            buffer[index++] = (byte) ((value >>> 8) & 0xFF);
            buffer[index++] = (byte) (value & 0xFF);
        } else {
            write((value >>> 24) & 0xFF);
            write((value >>> 16) & 0xFF);
            write((value >>> 8) & 0xFF);
            write(value);
        }
    }

    public void writeInt(int value, int offset) throws IOException {
        buffer[offset++] = (byte) ((value >>> 24) & 0xFF);
        buffer[offset++] = (byte) ((value >>> 16) & 0xFF);
        buffer[offset++] = (byte) ((value >>> 8) & 0xFF);
        buffer[offset++] = (byte) (value & 0xFF);
    }

    /**
     * The shifts are done on the long before narrowing, so each byte holds its own eight bits.
     */
    public void writeLong(long value) throws IOException {
        if ((buffer.length - index) > 7) {
            buffer[index++] = (byte) ((value >>> 56) & 0xFF);
            buffer[index++] = (byte) ((value >>> 48) & 0xFF);
            buffer[index++] = (byte) ((value >>> 40) & 0xFF);
            buffer[index++] = (byte) ((value >>> 32) & 0xFF);
            buffer[index++] = (byte) ((value >>> 24) & 0xFF);
            buffer[index++] = (byte) ((value >>> 16) & 0xFF);
            buffer[index++] = (byte) ((value >>> 8) & 0xFF);
            buffer[index++] = (byte) (value & 0xFF);
        } else {
            write((int) ((value >>> 56) & 0xFF));
            write((int) ((value >>> 48) & 0xFF));
            write((int) ((value >>> 40) & 0xFF));
            write((int) ((value >>> 32) & 0xFF));
            write((int) ((value >>> 24) & 0xFF));
            write((int) ((value >>> 16) & 0xFF));
            write((int) ((value >>> 8) & 0xFF));
            write((int) value);
        }
    }

    public void writeFloat(float value) throws IOException {
        throw new UnsupportedOperationException(getClass().getName() + ".writeFloat method not supported.");
    }

    public void writeDouble(double value) throws IOException {
        // Sends the raw IEEE 754 bits of the double as eight big-endian bytes.
        writeLong(Double.doubleToLongBits(value));
    }

    public void writeBytes(String value) throws IOException {
        throw new UnsupportedOperationException(getClass().getName() + ".writeBytes method not supported.");
    }

    public void writeChars(String value) throws IOException {
        throw new UnsupportedOperationException(getClass().getName() + ".writeChars method not supported.");
    }

    public void writeUTF(String value) throws IOException {
        throw new UnsupportedOperationException(getClass().getName() + ".writeUTF method not supported.");
    }

    /**
     * The length counts the bytes after the two-byte slot. For example, with chunkOffset 40 and
     * index 52, chunkSize is (52-2)-40 = 10.
     */
    private void writeChunkData() throws IOException {
        int chunkSize = (index - 2) - chunkOffset;
        write(((chunkSize >>> 8) & 0xFF), chunkOffset++);
        write(chunkSize, chunkOffset++);
        chunkOffset = 0;
    }

    int getCurrentBufferPosition() {
        return index;
    }

    /**
     * Returns the position of the reserved bytes. When they do not fit, the buffer is flushed
     * first and the returned offset lies in the new buffer. After a flush during the payload the
     * chunk slot occupies 0..1, so a skip of 2 returns 2.
     */
    int skip(int size) throws IOException {
        int currentPosition = index;
        if ((buffer.length - index) > size) {
            index += size;
        } else {
            flush();
            index += size;
            currentPosition = index - size;
        }

        return currentPosition;
    }

    /**
     * Reserves the two length bytes of the next chunk and remembers where they are.
     */
    void markChunkedOffset() throws IOException {
        this.chunkOffset = index;
        skip(2);
    }

    /**
     * Fills in the current chunk's length before sending, then reserves the next chunk's slot at
     * the start of the emptied buffer.
     */
    public void flush() throws IOException {
        writeChunkData();
        os.write(buffer, 0, index);
        os.flush();
        count += index;
        index = 0;
        markChunkedOffset();
    }

    public void finishFlush() throws IOException {
        writeChunkData();
        // The end mark needs two bytes; if they do not fit, the full buffer is sent first so the
        // mark starts at offset 0.
        if ((buffer.length - index) < 2) {
            os.write(buffer, 0, index);
            count += index;
            index = 0;
        }
        writeShort(0);
        os.write(buffer, 0, index);
        os.flush();

        // Clears the state so the next message's header starts at offset 0 with no chunk pending.
        reset();
    }

    /**
     * Drops what is buffered, so the next header starts at offset 0.
     */
    void reset() {
        count = 0;
        index = 0;
        this.chunkOffset = 0;
    }

    public void close() throws IOException {
        // The buffer is dropped, so any later write on this stream fails.
        this.buffer = null;
        os.close();
    }
}
