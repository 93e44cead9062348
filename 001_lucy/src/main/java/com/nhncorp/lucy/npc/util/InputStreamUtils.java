package com.nhncorp.lucy.npc.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads input streams into byte arrays and buffers.
 */
public final class InputStreamUtils {

    private static final int BUFFER_SIZE = 4096;

    private InputStreamUtils() {
    }

    /**
     * Reads the stream to its end. The stream is not closed.
     */
    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Reads exactly length bytes into a new buffer, flipped for reading.
     * 
     * @throws EOFException if the stream ends first
     */
    public static ByteBuffer toByteBuffer(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        int offset = 0;
        while (offset < length) {
            int read = in.read(bytes, offset, length - offset);
            if (read == -1) {
                throw new EOFException("Stream ended after " + offset + " of " + length + " bytes.");
            }
            offset += read;
        }
        return ByteBuffer.wrap(bytes);
    }
}
