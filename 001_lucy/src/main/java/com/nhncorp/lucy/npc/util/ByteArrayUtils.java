package com.nhncorp.lucy.npc.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * ByteArrayUtil. This class delegates('위임') several function of class ByteBUffer.
 * And simulates its function but the result as byte arrays type.
 *
 */
public final class ByteArrayUtils {

    // Line separator ("\n" on UNIX, "\r\n" on Windows, "\r" on Mac).
    public static final String EOL = System.getProperty("line.separator");
    
    /**
     * Upper-case digits, indexed by a nibble value from 0 to 15.
     */
    private static final char[] HEXCODES = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                                            'A', 'B', 'C', 'D', 'E', 'F' };

    private ByteArrayUtils() {
        // Utility class.
    }

    /**
     * Returns byte[].
     *
     * @param obj an object.
     * @return byte buffer.
     * @throws IOException if I/O Error occurs.
     */
    public static byte[] toByteArray(Object obj) throws IOException {
        // A byte[] is returned as is, not copied, so later changes by the caller show through.
        if (obj instanceof byte[]) {
            return (byte[]) obj;
        } else if (obj instanceof InputStream) {
            InputStream in = (InputStream) obj;
            return InputStreamUtils.toByteArray(in);
        } else if (obj instanceof ByteBuffer) {
            ByteBuffer buffer = (ByteBuffer) obj;
            // array() returns the whole backing array, ignoring position and limit. It throws for
            // direct or read-only buffers.
            return buffer.array();
        } else if (obj instanceof String) {
            String str = (String) obj;
            // Encodes with the platform default charset.
            return str.getBytes();
        }

        // A null obj also ends here, and getClass() then throws NullPointerException.
        throw new IllegalArgumentException("Do not support type. type:" + obj.getClass());
    }

    /**
     * combineAllByteArrays to a single buffer. to buffers by copying.
     *
     * If there are multiple buffers, return the newly created buffer.
     *
     * @param byteArrays List<byte[]>.
     * @return combined byteArrays type. data.
     */
    public static byte[] combineAllByteArrays(List<byte[]> byteArrays) {
        if (byteArrays == null) {
            throw new NullPointerException("Bytebuffer List");
        }

        // simple case 1 byte arrays.
        if (byteArrays.size() == 1) {
            // A single array is returned itself, not copied. An empty list gives a new empty
            // array.
            return byteArrays.get(0);
        }

        int bufferSize = 0;

        // totalSize of byte arrays.
        for (byte[] byteArray : byteArrays) {
            bufferSize += byteArray.length;
        }

        if (bufferSize == 0) {
            return new byte[0];
        }

        byte[] copiedByteArray = new byte[bufferSize];

        // array Position.
        int bufferPos = 0;

        // Copies bufferSize bytes from byteArray to buffer.
        for (byte[] byteArray : byteArrays) {
            int byteArrayLength = byteArray.length;
            if (byteArrayLength == 0) {
                continue;
            }
            System.arraycopy(byteArray, 0, copiedByteArray, bufferPos, byteArrayLength);
            bufferPos += byteArrayLength;
        }

        return copiedByteArray;
    }

    public static String toHexDumpString(byte[] byteArrays) {
        return toHexDumpString(byteArrays, null);
    }
    
    /**
     * ByteArrays toHexdump. It is used when you want to check data of lucy packet.
     *
     * @param byteArrays byte array
     * @param moreInformation like length. And you make a good or any infomation.
     * @return byte arrays dump(dump now data).
     */
    public static String toHexDumpString(byte[] byteArrays, String moreInformation) {
        final int length = byteArrays.length;
        final StringBuilder builder = new StringBuilder();
        
        // Make title.
        builder.append("[ByteArrays Hexdump size=");
        builder.append(length);
        
        if (moreInformation != null) {
            builder.append(", " + moreInformation);
        }
        
        // New line.
        builder.append(EOL);

        final StringBuilder hexStringBuilder = new StringBuilder(2);

        // Up to 16 bytes per row, comma-separated, with no comma after the final byte of the dump.
        // For example, 20 bytes give a row of 16 and a row of 4. An empty array gives only the
        // title line and "]".
        for (int i = 0; i < length; i += 16) {
            for (int j = 0; j < 16; j++) {
                
                // now byte array index last.
                if (i + j == byteArrays.length - 1) {
                    builder.append(" 0x");
                    builder.append(toHexString(hexStringBuilder, byteArrays[i + j]));
                    break;
                }
                builder.append(" 0x");
                builder.append(toHexString(hexStringBuilder, byteArrays[i + j]));
                builder.append(",");
            }
            // New line.
            builder.append(EOL);
        }

        builder.append("]");

        return builder.toString();
    }
    
    /**
     * Returns hex string 1byte. It is used StringBuilder because To reduce garbage collect problem.
     *
     * @param hexBuilder a StringBuilder instance. To lower memory usage.
     * @param byteNum hex number.
     * @return hex string.
     */
    private static StringBuilder toHexString(StringBuilder hexBuilder, byte byteNum) {
        // The builder is reused across calls, so its content is valid only until the next call.
        hexBuilder.setLength(0);
        
        // high 4bit: right shift 4bit, then mask with 0x0F.
        hexBuilder.append(HEXCODES[(byteNum >> 4) & 0x0F]);

        // low 4bit.
        hexBuilder.append(HEXCODES[(int) byteNum & 0x0F]);
        
        return hexBuilder;
    }
}
