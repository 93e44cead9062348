package com.nhncorp.lucy.npc.util;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * ByteBuffer 관련 Util
 *
 */
public final class ByteBufferUtils {

    private ByteBufferUtils() {
        // Utility class.
    }

    /**
     * short 데이터를 ByteBuffer에 추가한다.
     *
     * @param buf ByteBuffer
     * @param value short value
     */
    public static void putShort(ByteBuffer buf, short value) {
        // Big-endian whatever buf's order setting is: 0x1234 writes 0x12 then 0x34.
        buf.put((byte) (value >> 8));
        buf.put((byte) value);
    }

    /**
     * int 데이터를 ByteBuffer에 추가한다.
     *
     * @param buf ByteBuffer
     * @param value int value
     */
    public static void putInt(ByteBuffer buf, int value) {
        // Most significant byte first: 0x01020304 writes 01 02 03 04.
        buf.put((byte) (value >> 24));
        buf.put((byte) (value >> 16));
        buf.put((byte) (value >> 8));
        buf.put((byte) value);

    }

    /**
     * long 데이터를 ByteBuffer에 추가한다.
     *
     * @param buf ByteBuffer
     * @param value long value
     */
    public static void putLong(ByteBuffer buf, long value) {
        // Eight bytes, most significant first, like putInt.
        buf.put((byte) (value >> 56));
        buf.put((byte) (value >> 48));
        buf.put((byte) (value >> 40));
        buf.put((byte) (value >> 32));
        buf.put((byte) (value >> 24));
        buf.put((byte) (value >> 16));
        buf.put((byte) (value >> 8));
        buf.put((byte) value);
    }

    /**
     * 더이상 읽을 데이터가 있는지 여부를 확인한다.
     * 
     * @param in 확인할 ByteBuffer
     * @param readSize Data read size
     * @return 더이상 읽을 데이터가 없으면 false, 그렇지 않으면 true
     */
    public static boolean canRead(ByteBuffer in, int readSize) {
        if (in == null) {
            throw new NullPointerException("in");
        }

        // check data is enough.
        if (readSize > in.remaining()) {
            return false;
        }

        return true;
    }

    /**
     * 더이상 읽을 데이터가 있는지 여부를 확인한다. 여러개의 데이터 블락을 확인한다.
     * 
     * @param in 확인할 ByteBuffer
     * @param size Data read size
     * @return size에 지정했던 size만큼 데이터가 있으면 true, 그렇지 않으면 false
     */
    public static boolean canRead(List<ByteBuffer> in, int size) {
        if (in == null) {
            throw new NullPointerException("in");
        }

        // An empty list is never readable, even for a size of zero.
        if (in.isEmpty()) {
            return false;
        }

        // totalSize already read data.
        int totalRemaningSize = 0;
        // Stops at the first buffer that brings the running total to size, so later buffers are
        // not summed.
        for (ByteBuffer eachBuffer : in) {
            totalRemaningSize += eachBuffer.remaining();
            if (totalRemaningSize >= size) {
                return true;
            }
        }

        return false;
    }

    /**
     * size로 지정한 만큼 복사한다.
     * 
     * @param original 원본 ByteBuffer
     * @param size 복사할 데이터 크기
     * @return 원본에서 size만큼 복사된 ByteBuffer
     */
    public static ByteBuffer getDuplicateBuffer(ByteBuffer original, int size) {
        // The duplicate shares content but has its own position and limit. With position 10 and
        // size 4, it spans 10 to 14 and original moves to 14. If position + size exceeds
        // original's limit, position() throws IllegalArgumentException.
        ByteBuffer duplicateBuffer = original.duplicate();

        // Limit replicated buffer with current position + size.
        int newPosition = original.position() + size;

        original.position(newPosition);
        duplicateBuffer.limit(newPosition);

        return duplicateBuffer;
    }

    /**
     * ByteBuffer List를 하나의 ByteBuffer로 결합한다.
     *
     * 여러개의 버퍼가 있으면, 새로 생성하여 리턴.
     *
     * @param byteBuffers ByteBuffer List
     * @return 여러개의 버퍼가 포함된 ByteBuffer, 하나의 버퍼라면 첫번째 버퍼
     */
    public static ByteBuffer combineAllBuffers(List<ByteBuffer> byteBuffers) {
        if (byteBuffers == null) {
            throw new NullPointerException("Bytebuffer List");
        }

        // simple case 1 buffer.
        if (byteBuffers.size() == 1) {
            // A single buffer is returned itself, not copied. An empty list gives an empty wrapped
            // buffer.
            return byteBuffers.get(0);
        }

        return ByteBuffer.wrap(combineAllBuffersToByteArray(byteBuffers));
    }

    /**
     * ByteBuffer List를 결합하여 byte[]를 생성하여 반환한다.
     *
     * @param byteBuffers ByteBuffer List
     * @return byte[] 결합한 바이트배열
     */
    public static byte[] combineAllBuffersToByteArray(List<ByteBuffer> byteBuffers) {
        if (byteBuffers == null) {
            throw new NullPointerException("ByteBuffer List");
        }

        int bufferSize = 0;

        // Counts only remaining bytes; no buffer's position or limit is changed here.
        for (ByteBuffer byteBuffer : byteBuffers) {
            // real Size to byteBuffer.
            bufferSize += byteBuffer.remaining();
        }

        if (bufferSize == 0) {
            return new byte[0];
        }

        byte[] copiedByteArray = new byte[bufferSize];

        int byteArrayPos = 0;

        // Copies the remaining bytes of each buffer.
        for (ByteBuffer decodeBuffer : byteBuffers) {

            int remainingSize = decodeBuffer.remaining();
            if (remainingSize == 0) {
                continue;
            }

            // Needs an accessible backing array. arrayOffset is added so slices copy from their
            // own start.
            System.arraycopy(decodeBuffer.array(), decodeBuffer.arrayOffset()
                    + decodeBuffer.position(), copiedByteArray, byteArrayPos, remainingSize);

            byteArrayPos += remainingSize;
        }

        return copiedByteArray;
    }
}
