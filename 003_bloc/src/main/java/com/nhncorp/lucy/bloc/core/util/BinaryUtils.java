/*
 * Converts between InputStream and byte arrays. Reading drains the stream to its end and does not
 * close it.
 */
package com.nhncorp.lucy.bloc.core.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class BinaryUtils {

    public static byte[] inputStreamToBytes(InputStream is) {
        try {
            // available() only sets the starting size. The buffer doubles whenever it is full, for
            // example from 4 to 8, and an estimate of 0 grows to 1. The result is trimmed to the
            // bytes actually read.
            int size = is.available();
            byte[] bytes = new byte[size];
            int totalRead = 0;
            while (true) {
                int read = is.read(bytes, totalRead, size - totalRead);
                if (read == -1) { // end of stream
                    return Arrays.copyOf(bytes, totalRead);
                }
                totalRead += read;
                if (totalRead == size) {
                    size = Math.max(size * 2, 1);
                    bytes = Arrays.copyOf(bytes, size);
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Fail to convert InputStream to byte[]", e);
        }
    }
    
    public static InputStream bytesToInputStream(byte[] bytes) {
        return new ByteArrayInputStream(bytes);
    }
}
