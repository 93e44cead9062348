/*
 * Serializes calls and NPC messages into a binary frame and writes them through the shared
 * LightWeightNpcOutputStream. Each encodeAndWrite writes a header of option fields and then a
 * payload. A Call payload is the method name and its parameters, encrypted as a whole by the
 * secure processor when isSecure is set. A message payload is its objects. The encodeXxx methods
 * emit one tag byte per value, then fixed-width big-endian data or length-prefixed chunks,
 * recursing through collections, maps and tables. Header offsets are patched after the fields are
 * known. finishFlush then closes the chunked payload, and reset clears the stream after an
 * encoding failure.
 */
package com.nhncorp.lucy.npc.connector.lightweight;

import com.nhncorp.lucy.hessian.HessianMessageEncoder;
import com.nhncorp.lucy.hessian.type.Table;
import com.nhncorp.lucy.hessian.type.TableMetadata;
import com.nhncorp.lucy.hessian.type.TableRow;
import com.nhncorp.lucy.net.call.Call;
import com.nhncorp.lucy.npc.Constant;
import com.nhncorp.lucy.npc.IllegalProtocolException;
import com.nhncorp.lucy.npc.NpcMessage;
import com.nhncorp.lucy.npc.UserOptionIndex;
import com.nhncorp.lucy.npc.connector.NpcCallException;
import com.nhncorp.lucy.npc.util.CharsetUtils;
import com.nhncorp.lucy.npc.util.InputStreamUtils;

import external.org.apache.mina.common.IoBuffer;
import external.org.apache.mina.common.IoBufferWrapper;
import external.org.apache.mina.filter.codec.ProtocolEncoderException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class LightWeightNpcEncoder implements LightWeightEncoder {
    /**
     * Every encode method writes through this one stream; it is set to null by close.
     */
    private LightWeightNpcOutputStream out;

    private final boolean isSecure;

    /**
     * Only used by writeHessianWithEncryption, so it is needed only when isSecure is true.
     */
    private volatile LightWeightSecureNpcProcessor secureProcessor;

    /**
     * Builds the unencrypted payload that is handed to the secure processor on the encrypted path.
     */
    private final HessianMessageEncoder encoder;

    /**
     * 생성자
     * 
     */
    public LightWeightNpcEncoder(LightWeightNpcOutputStream out, boolean isSecure,
            LightWeightSecureNpcProcessor secureProcessor) {
        this.out = out;
        this.isSecure = isSecure;
        this.secureProcessor = secureProcessor;
        this.encoder = new HessianMessageEncoder();
    }

    @Override
    public void encodeAndWrite(Call call, int transactionId, Charset charset) throws IOException, NpcCallException {
        // Header, payload and final flush share one buffer and chunk offset, so the whole message
        // is written under the lock and two callers cannot interleave bytes.
        synchronized (this) {
            writeHeader(call, transactionId, charset);

            try {
                if (isSecure) {
                    writeHessianWithEncryption(call, charset);
                } else {
                    writeHessian(call, charset);
                }
            } catch (IllegalProtocolException e) {
                // The header is already in the buffer when this is thrown, so the buffer is
                // emptied for the next message.
                out.reset();
                throw new NpcCallException(e);
            }
            // Patches the length of the last payload chunk, appends the zero-length end chunk and
            // sends what remains.
            out.finishFlush();
        }
    }

    @Override
    public void encodeAndWrite(Object message, int transactionId, Charset charset) throws IOException, NpcCallException {
        synchronized (this) {
            // This overload casts the message to NpcMessage in both writeHeader and writeHessian,
            // so any other type fails with ClassCastException before the try block.
            writeHeader(message, transactionId, charset);

            try {
                writeHessian(message, charset);
            } catch (IllegalProtocolException e) {
                out.reset();
                throw new NpcCallException(e);
            }
            out.finishFlush();
        }
    }

    @Override
    public void close() throws IOException {
        if (out != null) {
            out.close();
            out = null;
        }
    }

    /**
     * Chooses the wire form by runtime type, checking in the order written. Short and Integer both
     * become 'I', Float is widened to 'D', and any other Number such as BigDecimal is sent as its
     * toString text. Calendar is tested before Date, and non-byte arrays such as int[] become a
     * list. Any exception other than IllegalProtocolException, including the
     * IllegalArgumentException for wide chars, is wrapped in IllegalProtocolException.
     */
    private void encodeObject(Object value, Charset charset) throws IllegalProtocolException {
        try {
            if (value == null) {
                encodeNull();
            } else if (value instanceof String) {
                encodeString((String) value, charset);
            } else if (value instanceof Boolean) {
                encodeBoolean(((Boolean) value).booleanValue());
            } else if (value instanceof Byte) {
                encodeByte(((Byte) value).byteValue());
            } else if (value instanceof Character) {
                char c = ((Character) value).charValue();
                if (c > 0xFF) {
                    throw new IllegalArgumentException("Character value is out of range.");
                }
                encodeByte((byte) c);
            } else if (value instanceof Short) {
                encodeInt(((Short) value).shortValue());
            } else if (value instanceof Integer) {
                encodeInt(((Integer) value).intValue());
            } else if (value instanceof Long) {
                encodeLong(((Long) value).longValue());
            } else if (value instanceof Float) {
                encodeDouble(((Float) value).doubleValue());
            } else if (value instanceof Double) {
                encodeDouble(((Double) value).doubleValue());
            } else if (value instanceof Number) {
                encodeString(value.toString(), charset);
            } else if (value instanceof Collection) {
                encodeCollection((Collection<?>) value, charset);
            } else if (value instanceof Map) {
                encodeMap((Map<?, ?>) value, charset);
            } else if (value instanceof Table) {
                encodeTable((Table) value, charset);
            } else if (value instanceof Calendar) {
                encodeDate(((Calendar) value).getTimeInMillis());
            } else if (value instanceof Date) {
                encodeDate(((Date) value).getTime());
            } else if (value instanceof InputStream) {
                encodeInputStream((InputStream) value);
            } else if (value instanceof byte[]) {
                encodeByteArray((byte[]) value);
            } else if (value instanceof IoBuffer) {
                // The whole buffer content is read into a byte array first, so it is sent like
                // byte[].
                encodeByteArray(InputStreamUtils.toByteArray(((IoBuffer) value).asInputStream()));
            } else if (value.getClass().isArray()) {
                // other arrays are sent as a list of their elements
                int arraySize = Array.getLength(value);
                List<Object> arrayToList = new ArrayList<Object>(arraySize);
                for (int i = 0; i < arraySize; i++) {
                    arrayToList.add(Array.get(value, i));
                }
                encodeCollection(arrayToList, charset);
            } else {
                throw new IllegalProtocolException("Encoding Error. Unsupported type : "
                        + value.getClass().getName());
            }
        } catch (IllegalProtocolException e) {
            // Rethrown as is so that the generic catch below does not wrap it a second time.
            throw e;
        } catch (Exception e) {
            throw new IllegalProtocolException(e);
        }
    }

    private void encodeNull() throws IOException {
        out.write('N');
    }

    private void encodeBoolean(boolean value) throws IOException {
        if (value) {
            out.write('T');
        } else {
            out.write('F');
        }
    }

    private void encodeByte(byte value) throws IOException {
        out.write('C');
        out.write(value);
    }

    private void encodeDate(long value) throws IOException {
        out.write('d');
        out.writeLong(value);
    }

    private void encodeInt(int value) throws IOException {
        out.write('I');
        out.writeInt(value);
    }

    private void encodeLong(long value) throws IOException {
        out.write('L');
        out.writeLong(value);
    }

    private void encodeDouble(double value) throws IOException {
        out.write('D');
        out.writeDouble(value);
    }

    /**
     * Unlike encodeString it writes no tag and no chunking; the byte length goes into two bytes,
     * so it relies on the name fitting in 65535 bytes.
     */
    private void encodePrefixedString(String value, Charset charset) throws IOException {
        byte[] byteArray = value.getBytes(charset.name());
        out.writeShort(byteArray.length);
        out.write(byteArray);
    }

    private void encodeString(String value, Charset charset) throws IOException {
        // An empty string still needs a final 'S' chunk, here with length 0, because the loop
        // below would write nothing.
        if (value.length() == 0) {
            out.write('S');
            out.writeShort(0);
            return;
        }

        byte[] byteArray = value.getBytes(charset.name());
        int remainingLength = byteArray.length;
        // Splits the encoded bytes into 65535-byte 's' chunks followed by one final 'S' chunk. For
        // example, 70000 bytes become 's' 65535 and then 'S' 4465.
        while (remainingLength > 0) {
            if (remainingLength > 65535) {
                out.write('s');
                out.writeShort(65535);
                out.write(byteArray, byteArray.length - remainingLength, 65535);
                remainingLength -= 65535;
            } else {
                out.write('S');
                out.writeShort(remainingLength);
                out.write(byteArray, byteArray.length - remainingLength, remainingLength);
                remainingLength = 0;
            }
        }
    }

    private void encodeByteArray(byte[] value) throws IOException {
        // Same chunking as encodeString with 'b'/'B' tags; an empty array is a single 'B' of
        // length 0.
        if (value.length == 0) {
            out.write('B');
            out.writeShort(0);
            return;
        }

        int remainingLength = value.length;
        while (remainingLength > 0) {
            if (remainingLength > 65535) {
                out.write('b');
                out.writeShort(65535);
                out.write(value, value.length - remainingLength, 65535);
                remainingLength -= 65535;
            } else {
                out.write('B');
                out.writeShort(remainingLength);
                out.write(value, value.length - remainingLength, remainingLength);
                remainingLength = 0;
            }
        }
    }

    /**
     * Every read is sent as a non-final 'b' chunk of the size actually read, and end of stream is
     * marked by an empty final 'B' chunk. For example, 100000 bytes read as 65535 and 34465 give
     * 'b' 65535, 'b' 34465 and 'B' 0. The stream is read to its end but not closed here.
     */
    private void encodeInputStream(InputStream value) throws IOException {
        byte[] buffer = new byte[65535];
        int readCount = 0;
        while (true) {
            readCount = value.read(buffer);
            if (readCount == 65535) { // end
                                      // chunk가
                                      // 아님
                out.write('b');
                out.writeShort(65535);
                out.write(buffer);
            } else if (readCount == -1) { // end chunk
                out.write('B');
                out.writeShort(0);
                return;
            } else { // readCount < 65535
                out.write('b');
                out.writeShort(readCount);
                out.write(buffer, 0, readCount);
            }
        }
    }

    private void encodeCollection(Collection<?> elements, Charset charset) throws IOException,
            IllegalProtocolException {
        // Lists and maps have no length prefix; they are opened by a tag and closed by 'z'.
        out.write('V');
        for (Object element : elements) {
            encodeObject(element, charset);
        }
        out.write('z');
    }

    private void encodeMap(Map<?, ?> map, Charset charset) throws IOException, IllegalProtocolException {
        out.write('M');
        for (Map.Entry<?, ?> element : map.entrySet()) {
            encodeObject(element.getKey(), charset);
            encodeObject(element.getValue(), charset);
        }
        out.write('z');
    }

    /**
     * A table is written as 'Z', then a 'V' list with an 'l' column count and a name/type pair per
     * column, then a 'V' list of rows, each row a 'V' list of values, with a 'z' closing each list
     * and the table.
     */
    private void encodeTable(Table table, Charset charset) throws IOException, IllegalProtocolException {
        out.write('Z');
        TableMetadata tm = table.getMetadata();
        out.write('V'); // columnInfoList type
        out.write('l'); // list type
        out.writeInt(tm.getColumnCount());
        for (int i = 0; i < tm.getColumnCount(); i++) {
            encodeString(tm.getColumnName(i), charset);
            encodeClass(tm.getColumnType(i));
        }
        out.write('z');

        out.write('V'); // table rows
        for (TableRow row : table.getRows()) {
            out.write('V'); // table row
            for (Object value : row) {
                encodeObject(value, charset);
            }
            out.write('z'); // table row
        }
        out.write('z'); // table rows

        out.write('z'); // table end
    }

    /**
     * Maps the column class to a type name, treating wrapper and primitive classes alike. Classes
     * not in this list are rejected, and encodeObject wraps that as IllegalProtocolException. The
     * name is written as 't', a two-byte length and its UTF-8 bytes.
     */
    private void encodeClass(Class<?> clazz) throws IOException, IllegalProtocolException {
        String typeName;
        if (clazz == Boolean.class || clazz == boolean.class) {
            typeName = "bool";
        } else if (clazz == Integer.class || clazz == int.class) {
            typeName = "int";
        } else if (clazz == Long.class || clazz == long.class) {
            typeName = "long";
        } else if (clazz == Double.class || clazz == double.class) {
            typeName = "double";
        } else if (clazz == String.class) {
            typeName = "string";
        } else if ((clazz == InputStream.class) || (clazz == byte[].class) || (clazz == IoBuffer.class)) {
            typeName = "binary";
        } else if ((clazz == Date.class) || (clazz == Calendar.class)) {
            typeName = "date";
        } else if (clazz == Number.class) {
            typeName = "number";
        } else if (clazz == Map.class) {
            typeName = "map";
        } else if (clazz == Collection.class) {
            typeName = "list";
        } else if (clazz == Table.class) {
            typeName = "table";
        } else {
            throw new IllegalArgumentException("Not supported Class for Table, " + clazz.getName());
        }

        out.write('t');
        out.writeShort(typeName.length());
        try {
            out.write(typeName.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalProtocolException(e);
        }
    }

    /**
     * Reserves two bytes for the header length and four for the option flags, then writes each
     * option as a length byte followed by its value and sets that option's flag bit. The reserved
     * slots are patched afterwards. The offsets are buffer positions, so the header must be
     * complete before any flush.
     */
    private void writeHeader(Call call, int transactionId, Charset charset) throws IOException {
        out.write(-49);
        out.write(16);

        int transportLengthIndex = out.skip(2);

        int standardOptionFlagIndex = out.skip(4);
        int standardOptionFlags = 0x00000000;

        // On the secure path the value 1 is always written after the flag bit.
        if (isSecure) {
            standardOptionFlags |= 0x20000000;
            out.write(0x04);
            out.writeInt(1);
        }

        standardOptionFlags |= 0x4000000;
        out.write(0x02);
        out.writeShort((short) CharsetUtils.getCodePage(charset));

        standardOptionFlags |= 0x200000;
        out.write(0x04);
        out.writeInt(transactionId);

        if (call.getObjectName() != null) {
            standardOptionFlags |= 0x40000;
            String nameSpace = call.getObjectName();
            byte[] byteArray = nameSpace.getBytes(Constant.DEFAULT_PAYLOAD_CHARSET.name());
            // The namespace length is written as a single byte before its bytes.
            out.write(byteArray.length);
            out.write(byteArray);
        }

        out.writeInt(standardOptionFlags, standardOptionFlagIndex);

        // The header length stored here is the buffer position, which counts from the two leading
        // bytes because the header starts at offset 0.
        out.writeShort(out.getCurrentBufferPosition(), transportLengthIndex);
        // Reserves the length slot of the first payload chunk right after the header.
        out.markChunkedOffset();
    }

    private void writeHeader(Object message, int transactionId, Charset charset) throws IOException {
        NpcMessage npcMessage = (NpcMessage) message;

        out.write(-49);
        out.write(16);

        int transportLengthIndex = out.skip(2);

        int standardOptionFlagIndex = out.skip(4);
        int standardOptionFlags = 0x00000000;

        // A filter status of 0 means the option and its flag bit are left out.
        if (npcMessage.getPayloadFilterStatus() != 0) {
            standardOptionFlags |= 0x20000000;
            out.write(0x04);
            out.writeInt(npcMessage.getPayloadFilterStatus());
        }

        byte[] payloadChecksum = npcMessage.getPayloadChecksum();
        if (payloadChecksum != null) {
            standardOptionFlags |= 0x8000000;
            // The checksum array is written after a length byte of 20.
            out.write(20);
            out.write(payloadChecksum);
        }

        standardOptionFlags |= 0x4000000;
        out.write(0x02);
        out.writeShort((short) CharsetUtils.getCodePage(charset));

        standardOptionFlags |= 0x400000;
        out.write(0x01);
        out.writeByte(npcMessage.getTransportControl());

        standardOptionFlags |= 0x200000;
        out.write(0x04);
        out.writeInt(transactionId);

        if (npcMessage.getNamespace() != null) {
            standardOptionFlags |= 0x40000;
            String nameSpace = npcMessage.getNamespace();
            byte[] byteArray = nameSpace.getBytes(Constant.DEFAULT_PAYLOAD_CHARSET.name());
            out.write(byteArray.length);
            out.write(byteArray);
        }

        // user option 체크
        int userOptionCount = npcMessage.getUserOptionCount();
        // Each user option group gets its own four-byte flag word. Option i of group k+1 sets bit
        // 31-i, so i=0 sets 0x80000000 and i=30 sets 0x00000002. Each present option is written as
        // a one-byte length and its bytes.
        for (int k = 0; k < userOptionCount; k++) {
            int userOptionFlags = 0x00000000;
            byte[] option = null;
            int userOptionFlagsIndex = out.skip(4);
            for (int i = 0; i < 31; i++) {
                option = npcMessage.getUserOption(new UserOptionIndex(k + 1, i));
                if (option != null) {
                    userOptionFlags |= (1 << (31 - i));
                    out.writeByte((byte) option.length);
                    out.write(option);
                }
            }
            // The group's flag word can only be known after all 31 slots are checked, so it is
            // patched into the reserved offset.
            out.writeInt(userOptionFlags, userOptionFlagsIndex);
        }

        out.writeInt(standardOptionFlags, standardOptionFlagIndex);

        out.writeShort(out.getCurrentBufferPosition(), transportLengthIndex);
        out.markChunkedOffset();
    }

    private void writeHessian(Call call, Charset charset) throws IOException, IllegalProtocolException {
        // 'c' and the fixed short 256 open the call, 'm' and the method name follow, then the
        // parameters, and 'z' closes the payload.
        out.write('c');
        out.writeShort(256);
        out.write('m');

        encodePrefixedString(call.getMethodName(), charset);
        for (Object params : call.getParameters()) {
            encodeObject(params, charset);
        }
        out.write('z');
    }

    private void writeHessianWithEncryption(Call call, Charset charset) throws IOException, IllegalProtocolException {
        IoBuffer newPayload = null;
        try {
            // On the encrypted path the whole call is encoded separately by HessianMessageEncoder
            // instead of through the stream.
            newPayload = encoder.encode(call, charset);
        } catch (ProtocolEncoderException ex) {
            throw new IllegalProtocolException(ex);
        }

        IoBuffer encoded = new EncodedByteBuffer(newPayload, call);
        IoBuffer encrypted = null;
        try {
            encrypted = secureProcessor.encrypt(encoded.asReadOnlyBuffer());
        } catch (Exception ex) {
            throw new IllegalProtocolException("Encryption failed", ex);
        }

        // Writes the backing array of the result as it stands, so the processor must return a
        // buffer whose array holds just the encrypted bytes.
        out.write(encrypted.array());
    }

    private void writeHessian(Object message, Charset charset) throws IOException, IllegalProtocolException {
        out.write('m');
        out.writeShort(256);
        NpcMessage npcMessage = (NpcMessage) message;
        Object payload = npcMessage.getPayload();

        // An Object[] payload is sent as several top-level values rather than as one list; other
        // payloads are one value.
        if (payload instanceof Object[]) {
            Object[] payloadArray = (Object[]) payload;
            for (Object each : payloadArray) {
                encodeObject(each, charset);
            }
        } else {
            encodeObject(payload, charset);
        }
        out.write('z');
    }

    /**
     * Pairs an encoded buffer with the call it came from, so the secure processor can reach the
     * original object through getPayload.
     */
    private static final class EncodedByteBuffer extends IoBufferWrapper {
        private final Object payload;

        public EncodedByteBuffer(IoBuffer buf, Object payload) {
            super(buf);
            this.payload = payload;
        }

        public Object getPayload() {
            return payload;
        }
    }
}
