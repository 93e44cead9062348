/*
 * Turns Java values, remote calls, return values and faults into Hessian-style binary messages
 * held in IoBuffers. Each public encode creates a new HessianMessageEncoderImpl and delegates to
 * it. The impl first estimates the encoded size to allocate a buffer. It then writes a header tag
 * and version, writes the values recursively through one type dispatch, appends 'z' and flips the
 * buffer. Size estimation must come first: it reads each InputStream to the end and caches the
 * bytes in streamMap, which the value writer then looks up.
 */
package com.nhncorp.lucy.hessian;

import com.nhncorp.lucy.hessian.type.Table;
import com.nhncorp.lucy.hessian.type.TableMetadata;
import com.nhncorp.lucy.hessian.type.TableRow;
import com.nhncorp.lucy.net.call.Call;
import com.nhncorp.lucy.net.call.DefaultFault;
import com.nhncorp.lucy.net.call.Fault;
import com.nhncorp.lucy.net.call.Reply;
import com.nhncorp.lucy.net.call.ReturnValue;
import com.nhncorp.lucy.npc.util.ByteBufferUtils;
import com.nhncorp.lucy.npc.util.CharsetUtils;
import com.nhncorp.lucy.npc.util.InputStreamUtils;

import external.org.apache.mina.common.IoBuffer;
import external.org.apache.mina.filter.codec.ProtocolEncoderException;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hessian 인코딩 관련 클래스.
 * 
 */
public class HessianMessageEncoder {

    /**
     * Shared by every encoder in the process. encodeString copies each string's chars into the
     * backing array of the CharBuffer it hands out, so that array must hold at least
     * value.length() chars.
     */
    private static CharBufferThreadLocal charBufferThreadLocal = new CharBufferThreadLocal();

    /** Fault 인코딩 시 사용되는 필드 이름 */
    private static byte[] code = "code".getBytes();
    /**
     * These key names are fixed byte arrays from getBytes() with the platform default charset, and
     * encodeStringBytes writes them as they are, so the message charset is not applied to them.
     */
    private static byte[] message = "message".getBytes();
    private static byte[] detail = "detail".getBytes();

    /**
     * Object obj 인코딩.
     * 
     * @param obj Object
     * @param charset 문자열 인코딩 방법
     * @return IoBuffer Object
     * @throws ProtocolEncoderException 인코딩 예외
     */
    public IoBuffer encode(Object obj, Charset charset) throws ProtocolEncoderException {
        // A new impl is used per message because the impl keeps per-message stream state in
        // streamMap; sharing one could mix one message's cached stream bytes into another's.
        HessianEncoder encoder = new HessianMessageEncoderImpl();
        return encoder.encode(obj, charset);
    }

    /**
     * Reply reply 인코딩.
     * 
     * @param reply Reply
     * @param charset 문자열 인코딩 방법
     * @return IoBuffer Object
     * @throws ProtocolEncoderException 인코딩 예외
     */
    public IoBuffer encode(Reply reply, Charset charset) throws ProtocolEncoderException {
        HessianEncoder encoder = new HessianMessageEncoderImpl();
        return encoder.encode(reply, charset);
    }

    /**
     * Call call 인코딩.
     * 
     * @param call Call
     * @param charset 문자열 인코딩 방법
     * @return IoBuffer Object
     * @throws ProtocolEncoderException 인코딩 예외
     */
    public IoBuffer encode(Call call, Charset charset) throws ProtocolEncoderException {
        HessianEncoder encoder = new HessianMessageEncoderImpl();
        return encoder.encode(call, charset);
    }

    /**
     * ReturnValue returnValue 인코딩.
     * 
     * @param returnValue ReturnValue
     * @param charset 문자열 인코딩 방법
     * @return IoBuffer Object
     * @throws ProtocolEncoderException 인코딩 예외
     */
    public IoBuffer encode(ReturnValue returnValue, Charset charset) throws ProtocolEncoderException {
        HessianEncoder encoder = new HessianMessageEncoderImpl();
        return encoder.encode(returnValue, charset);
    }

    /**
     * Fault fault 인코딩.
     * 
     * @param fault Fault
     * @param charset 문자열 인코딩 방법
     * @return IoBuffer Object
     * @throws ProtocolEncoderException 인코딩 예외
     */
    public IoBuffer encode(Fault fault, Charset charset) throws ProtocolEncoderException {
        HessianEncoder encoder = new HessianMessageEncoderImpl();
        return encoder.encode(fault, charset);
    }

    /**
     * Throwable exception 인코딩.
     * 
     * @param exception Throwable
     * @param charset 문자열 인코딩 방법
     * @return IoBuffer Object
     * @throws ProtocolEncoderException 인코딩 예외
     */
    public IoBuffer encode(Throwable exception, Charset charset) throws ProtocolEncoderException {
        HessianEncoder encoder = new HessianMessageEncoderImpl();
        return encoder.encode(exception, charset);
    }

    /**
     * Holds state for a single message. Call its estimate step before writing values, because
     * streams are drained during estimation and replayed from the cache while writing.
     */
    static class HessianMessageEncoderImpl implements HessianEncoder {

        /**
         * Maps each InputStream, by identity, to the bytes read from it during size estimation. A
         * stream cannot be read a second time, so the value writer gets its bytes from here. It
         * stays null until the first stream is seen, and the Call and ReturnValue encoders clear
         * it once the message is written.
         */
        private Map<InputStream, byte[]> streamMap = null;

        public HessianMessageEncoderImpl() {}

        /**
         * 전달된 객체에 대한 직렬화 사이즈 예측
         * 
         * @param payload 사이즈 계산 대상 객체
         * @param maxBytesPerChar 문자열의 char당 최대 사용 가능 바이트 수
         * @return 예측된 사이즈
         * @throws Exception 사이즈 계산 중 에러 발생 시
         */
        private int estimateObjectSize(Object payload, int maxBytesPerChar) throws Exception {
            // For a Call only the parameters are sized, not the method name, which the caller
            // sizes itself. A Fault adds 5 for a non-null code, the size of an 'I' tag plus a
            // 4-byte int. It then adds the sizes of the message and the detail.
            if (payload instanceof Call) {
                Call call = (Call)payload;
                int size = 0;
                size += accumulateValueSize(call.getParameters(), maxBytesPerChar);
                return size;
            } else if (payload instanceof ReturnValue) {
                ReturnValue returnValue = (ReturnValue)payload;
                return accumulateValueSize(returnValue.get(), maxBytesPerChar);
            } else if (payload instanceof Fault) {
                Fault fault = (Fault)payload;
                int size = 0;
                if (fault.getCode() != null) {
                    size += 5;
                }
                size += accumulateValueSize(fault.getMessage(), maxBytesPerChar);
                size += accumulateValueSize(fault.getDetail(), maxBytesPerChar);
                return size;
            } else {
                // Any other payload gets a flat 4096-byte estimate.
                return 4096;
            }
        }

        /**
         * 원소들의 크기에 시작 마커와 종료 마커 2바이트를 더해준다.
         */
        private int calculateCollectionSize(Collection<?> collection, int maxBytesPerChar) throws Exception {
            // Matches encodeCollection's 'V', elements, 'z' layout. For example, a list of two
            // Integers gives 2 + 5 + 5 = 12 bytes.
            int size = 0;
            for (Object value : collection) {
                size += accumulateValueSize(value, maxBytesPerChar);
            }
            return 2 + size;
        }

        /**
         * 키와 값들의 크기에 시작 마커와 종료 마커 2바이트를 더해준다.
         */
        private int calculateMapSize(Map<?, ?> map, int maxBytesPerChar) throws Exception {
            // Each entry counts its key and its value, because encodeMap writes both, one after
            // the other, between 'M' and 'z'.
            int size = 0;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                size += accumulateValueSize(entry.getKey(), maxBytesPerChar);
                size += accumulateValueSize(entry.getValue(), maxBytesPerChar);
            }

            return 2 + size;
        }

        /**
         * <ul>
         * <li>Column Metadata</li>
         * <li>TableRow Count</li>
         * <li>Table 타입 marker</li>
         * <li>RowType + Column 값들의 크기</li>
         * <li>End of Row marker</li>
         * </ul>
         */
        private int calculateTableSize(Table table, int maxBytesPerChar) throws Exception {
            int size = 0;
            TableMetadata metaData = table.getMetadata();
            int clmnCount = metaData.getColumnCount();
            for (int i = 0; i < clmnCount; i++) {
                // Column names are sized at 4 bytes per char whatever maxBytesPerChar is. For
                // example, a column named "id" adds (2 << 2) + 14 = 22.
                size += (metaData.getColumnName(i).length() << 2) + 14;
            }

            List<TableRow> tableRows = table.getRows();
            for (TableRow row : tableRows) {
                // 2 bytes per row for the row prefix and suffix markers.
                size += 2;
                // Each cell is sized through the general value sizing, so nested collections, maps
                // or tables are counted recursively.
                for (int i = 0; i < clmnCount; i++) {
                    size += accumulateValueSize(row.getObject(i), maxBytesPerChar);
                }
            }

            return size + 24;
        }

        /**
         * 전달된 객체 집합의 encoding 사이즈를 예측한다.
         * 
         * @param value 사이즈 계산 대상 객체
         * @param maxBytesPerChar 문자열의 char당 최대 사용 가능 바이트 수
         * @return 객체 집합의 encoding size
         * @throws Exception 사이즈 계산 과정에서 에러 발생시
         */
        private int accumulateValueSize(Object value, int maxBytesPerChar) throws Exception {
            if (value == null) {
                return 1;
            } else if (value instanceof String) {
                // Counts 3 header bytes per 0xffff-byte chunk the string may need. The loop runs
                // while strLen >= 0, so an empty string still costs 3, the 'S' and 2-byte length
                // that encodeChunkedString writes for it. For example, 10 chars at 3 bytes per
                // char give 30 + 3 = 33. Exactly 65535 bytes give 65535 + 6, because the writer
                // then adds an empty end chunk after a full one.
                int strLen = ((String)value).length() * maxBytesPerChar;
                int result = strLen;
                while (strLen >= 0) {
                    strLen -= 0xffff;
                    result += 3;
                }
                return result;
            } else if (value instanceof Boolean) {
                return 1;
            } else if (value instanceof Byte) {
                return 2;
            } else if (value instanceof Character) {
                return 2;
            } else if (value instanceof Short) {
                return 5;
            } else if (value instanceof Integer) {
                return 5;
            } else if (value instanceof Long) {
                return 9;
            } else if (value instanceof Float) {
                return 9;
            } else if (value instanceof Double) {
                return 9;
            } else if (value instanceof Number) {
                // Other Number types, such as BigDecimal, are sized as their decimal text because
                // the value writer sends them as strings.
                return accumulateValueSize(value.toString(), maxBytesPerChar);
            } else if (value instanceof Collection) {
                return calculateCollectionSize((Collection<?>)value, maxBytesPerChar);
            } else if (value instanceof Map) {
                return calculateMapSize((Map<?, ?>)value, maxBytesPerChar);
            } else if (value instanceof Table) {
                return calculateTableSize((Table)value, maxBytesPerChar);
            } else if (value instanceof Calendar) {
                return 9;
            } else if (value instanceof Date) {
                return 9;
            } else if (value instanceof InputStream) {
                // Reading the stream here consumes it. The bytes are cached so that the later
                // write step can emit them without reading the stream again.
                if (streamMap == null) {
                    streamMap = new IdentityHashMap<InputStream, byte[]>();
                }

                byte[] byteArray = InputStreamUtils.toByteArray((InputStream)value);

                streamMap.put((InputStream)value, byteArray);
                int result = 0;
                int tmpLen = byteArray.length;
                // Adds 3 header bytes per started 0xffff block, at least one. Example: 0x10000
                // bytes give two chunks, so 65536 + 6.
                do {
                    tmpLen -= 0xffff;
                    result += 3;
                } while (tmpLen > 0);

                return byteArray.length + result;
            } else if (value instanceof byte[]) {
                byte[] byteArray = (byte[])value;
                int binaryLen = byteArray.length;

                int result = 0;
                // Same chunk count as encodeChunkedData. An empty array still costs 3 bytes for
                // its 'B' and zero length. An array of exactly 0xffff bytes costs 3 bytes, since
                // it fits in one end chunk.
                do {
                    binaryLen -= 0xffff;
                    result += 3;
                } while (binaryLen > 0);

                return byteArray.length + result;
            } else if (value instanceof IoBuffer) {
                IoBuffer ioBuffer = (IoBuffer)value;
                // remaining() is the count of bytes from position to limit, which is what the
                // writer copies through asInputStream.
                int ioBinaryLen = ioBuffer.remaining();
                int result = 0;
                do {
                    ioBinaryLen -= 0xffff;
                    result += 3;
                } while (ioBinaryLen > 0);

                return ioBuffer.remaining() + result;
            } else if (value.getClass().isArray()) {
                // Arrays other than byte[], including primitive arrays, are boxed element by
                // element and sized like a list, mirroring the list form the writer uses for them.
                int arraySize = java.lang.reflect.Array.getLength(value);
                List<Object> arrayToList = new ArrayList<Object>(arraySize);

                for (int i = 0; i < arraySize; i++) {
                    arrayToList.add(java.lang.reflect.Array.get(value, i));
                }

                return calculateCollectionSize(arrayToList, maxBytesPerChar);
            } else {
                // The value writer throws for any type not listed in its dispatch, so this figure
                // only keeps the estimate going.
                return 128;
            }
        }

        // java object를 hessian구조화된 object로 인코딩
        public IoBuffer encode(Object obj, Charset charset) throws ProtocolEncoderException {
            // The 4 bytes added to the estimate cover the 'm' tag, the 2-byte version and the
            // closing 'z'.
            if (obj == null) {
                throw new NullPointerException("obj");
            }

            IoBuffer out;
            try {
                // Values are written to the underlying ByteBuffer, so the size must be known up
                // front: 'm', the version bytes and 'z' plus the estimated value size.
                out = IoBuffer.allocate(4 + accumulateValueSize(obj, CharsetUtils.getMaxBytesPerChar(charset)))
                        .setAutoExpand(true);
            } catch (Exception e) {
                throw new ProtocolEncoderException(e);
            }

            // 'm' marks a plain value message. Version 0x0100 follows as two bytes.
            out.put((byte)'m');
            out.putShort((short)0x0100);

            // REPLACE means characters the charset cannot encode become the encoder's replacement
            // bytes instead of raising an error.
            CharsetEncoder charsetEncoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);

            // A top-level Object[] is written as a run of separate values with no list markers
            // around them. Arrays nested deeper go through the array branch and become 'V'…'z'
            // lists.
            if (obj instanceof Object[]) {
                for (Object object : (Object[])obj) {
                    encode(object, out.buf(), charsetEncoder);
                }
            } else {
                encode(obj, out.buf(), charsetEncoder);
            }
            out.put((byte)'z');
            // Flipping sets the limit to the bytes written and the position to zero, so the caller
            // reads the message from its start.
            out.flip();

            return out;
        }

        public IoBuffer encode(Reply reply, Charset charset) throws ProtocolEncoderException {
            if (reply == null) {
                throw new NullPointerException("reply");
            }

            // Only the two Reply subtypes are supported. Any other Reply type gets an
            // IllegalArgumentException, not a ProtocolEncoderException.
            if (reply instanceof ReturnValue) {
                return encode((ReturnValue)reply, charset);
            } else if (reply instanceof Fault) {
                return encode((Fault)reply, charset);
            } else {
                throw new IllegalArgumentException("Unsupported message type: " + reply.getClass().getName());
            }
        }

        public IoBuffer encode(Call call, Charset charset) throws ProtocolEncoderException {
            if (call == null) {
                throw new NullPointerException("call");
            }

            byte[] methodNameBytes = null;
            try {
                // The method name is encoded up front because its byte length feeds the buffer
                // size. String.getBytes(String) reports an unknown charset name through
                // UnsupportedEncodingException.
                methodNameBytes = call.getMethodName().getBytes(charset.name());
            } catch (UnsupportedEncodingException e) {
                throw new ProtocolEncoderException(new StringBuilder("Failed to encode a call: ").append(call)
                    .toString(), e);
            }

            ByteBuffer out;

            try {
                int methodNameSize = methodNameBytes.length;
                int result = methodNameSize;

                // Adds 3 bytes per started 0xffff-byte block of the name. For example, a 10-byte
                // name gives 10 + 3 = 13.
                while (methodNameSize > 0) {
                    methodNameSize -= 0xffff;
                    result += 3;
                }

                // Estimating the parameters also drains and caches any InputStream among them,
                // which the parameter writes below depend on.
                int estimatedObjectSize = estimateObjectSize(call, CharsetUtils.getMaxBytesPerChar(charset));

                // The 5 covers 'c', the 2-byte version, 'm' and the closing 'z'. A plain
                // ByteBuffer never grows, so the estimate must cover every write. An overflow
                // while writing parameters comes out wrapped in a ProtocolEncoderException.
                out = ByteBuffer.allocate(5 + result + 3 + estimatedObjectSize);
            } catch (Exception e) {
                throw new ProtocolEncoderException(e);
            }

            out.put((byte)'c');
            ByteBufferUtils.putShort(out, (short)0x0100);
            out.put((byte)'m');

            try {
                // The method name is written as one 2-byte length and its raw bytes, not in the
                // chunked string form used for values.
                putPrefixedBytes(out, methodNameBytes);
                CharsetEncoder charsetEncoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
                        .onUnmappableCharacter(CodingErrorAction.REPLACE);

                // Parameters follow the name as a run of separate values with no list markers
                // around them.
                for (Object param : call.getParameters()) {
                    encode(param, out, charsetEncoder);
                }
            } catch (Exception e) {
                throw new ProtocolEncoderException(new StringBuilder("Failed to encode a call: ").append(call)
                        .toString(), e);
            }

            out.put((byte)'z');
            out.flip();
            
            // Drops the cached stream bytes once the message is written.
            if (streamMap != null) {
                streamMap.clear();
            }
            return IoBuffer.wrap(out);
        }

        private void putPrefixedBytes(ByteBuffer out, byte[] strBytes) {
            // The length is cast to short, so lengths up to 0xffff keep their value as an unsigned
            // 16-bit field.
            ByteBufferUtils.putShort(out, (short)strBytes.length);
            out.put(strBytes);
        }

        public IoBuffer encode(ReturnValue returnValue, Charset charset) throws ProtocolEncoderException {
            if (returnValue == null) {
                throw new NullPointerException("returnValue");
            }

            int estimatedObjectSize;

            try {
                estimatedObjectSize = estimateObjectSize(returnValue, CharsetUtils.getMaxBytesPerChar(charset));
            } catch (Exception e) {
                throw new ProtocolEncoderException(e);
            }

            // The 4 covers 'r', the 2-byte version and the closing 'z'.
            ByteBuffer out = ByteBuffer.allocate(4 + estimatedObjectSize);
            out.put((byte)'r');
            ByteBufferUtils.putShort(out, (short)0x0100);

            try {
                // A void return writes no value, so the message is just 'r', the version and 'z'.
                if (returnValue.getType() != void.class) {
                    CharsetEncoder charsetEncoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
                            .onUnmappableCharacter(CodingErrorAction.REPLACE);

                    encode(returnValue.get(), out, charsetEncoder);
                }
            } catch (Exception e) {
                throw new ProtocolEncoderException(new StringBuilder("Failed to encode a reply: ").append(returnValue)
                        .toString(), e);
            }

            out.put((byte)'z');
            out.flip();

            if (streamMap != null) {
                streamMap.clear();
            }
            return IoBuffer.wrap(out);
        }

        public IoBuffer encode(Fault fault, Charset charset) throws ProtocolEncoderException {
            if (fault == null) {
                throw new NullPointerException("fault");
            }
            int estimatedObjectSize;
            
            try {
                estimatedObjectSize = 
                    estimateObjectSize(fault, CharsetUtils.getMaxBytesPerChar(charset));
            } catch (Exception e) {
                throw new ProtocolEncoderException(e);
            }

            // The fault keys are 4, 7 and 6 bytes long, so the fixed part here is 5 + 5 + 9 + 10 +
            // 9 = 38 bytes on top of the estimate. Auto-expand is off, and writes go straight to
            // the underlying ByteBuffer, so this length is a hard limit.
            int bufLen = 5 + estimatedObjectSize + 5 + ( code.length + 5 ) + ( message.length + 3 ) + ( detail.length + 3);
            IoBuffer out = IoBuffer.allocate(bufLen).setAutoExpand(false); 

            ByteBuffer asByteBuffer = out.buf();
            asByteBuffer.put((byte)'r');
            ByteBufferUtils.putShort(asByteBuffer, (short)0x0100);
            // After 'r' and the version, 'f' starts the fault body, which is a series of key and
            // value pairs with no map markers.
            asByteBuffer.put((byte)'f');

            // This local shadows the static field, which is why the key bytes below are named with
            // the class prefix. Integer.parseInt throws for null or non-numeric text, so a code of
            // "404" is sent as 404, while "E1" or null is sent as 999.
            int code;
            try {
                code = Integer.parseInt(fault.getCode());
            } catch (Exception e) {
                code = 999;
            }

            CharsetEncoder charsetEncoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
            
            // Each key goes out as a pre-encoded string, and the value written after it goes
            // through the general value dispatch.
            encodeStringBytes(HessianMessageEncoder.code, asByteBuffer);
            encode(Integer.valueOf(code), asByteBuffer, charsetEncoder);

            encodeStringBytes(HessianMessageEncoder.message, asByteBuffer);
            // The message and the detail can be of any type the dispatch supports. An unsupported
            // type raises a ProtocolEncoderException.
            encode(fault.getMessage(), asByteBuffer, charsetEncoder);

            encodeStringBytes(HessianMessageEncoder.detail, asByteBuffer);
            encode(fault.getDetail(), asByteBuffer, charsetEncoder);

            asByteBuffer.put((byte)'z');
            
            // Flipping the underlying ByteBuffer also sets the read window of out, since out wraps
            // that same buffer.
            asByteBuffer.flip();
            
            return out;
        }

        public IoBuffer encode(Throwable exception, Charset charset) throws ProtocolEncoderException {
            // The Throwable is wrapped in a DefaultFault and encoded like any other fault.
            return encode(new DefaultFault(exception), charset);
        }

        /**
         * Branch order matters. The boxed types come before the general Number branch, and byte[]
         * comes before the general array branch. Any exception raised here, including a buffer
         * overflow or an IllegalArgumentException, is wrapped in a ProtocolEncoderException, so
         * nested values may end up wrapped more than once.
         */
        private void encode(Object value, ByteBuffer out, CharsetEncoder charsetEncoder)
                throws ProtocolEncoderException {
            try {
                if (value == null) {
                    encodeNull(out);
                } else if (value instanceof String) {
                    encodeString((String)value, out, charsetEncoder);
                } else if (value instanceof Boolean) {
                    encodeBoolean((Boolean)value, out);
                } else if (value instanceof Byte) {
                    encodeByte((Byte)value, out);
                } else if (value instanceof Character) {
                    char ch = (Character)value;
                    // Only chars up to 0xff can be sent, as a 'C' byte. For example, 'A' (0x41) is
                    // accepted, while '€' (0x20ac) is rejected.
                    if (ch <= 0xff) {
                        encodeByte((byte)ch, out);
                    } else {
                        throw new IllegalArgumentException("Character value is out of range.");
                    }
                } else if (value instanceof Short) {
                    // A Short is widened and written as a 4-byte int, which is the 5 bytes that
                    // sizing counts for it.
                    encodeInt(((Short)value).shortValue(), out);
                } else if (value instanceof Integer) {
                    encodeInt((Integer)value, out);
                } else if (value instanceof Long) {
                    encodeLong((Long)value, out);
                } else if (value instanceof Float) {
                    // A Float is widened to double and written with a 'D' tag and 8 bytes.
                    encodeDouble(((Float)value).doubleValue(), out);
                } else if (value instanceof Double) {
                    encodeDouble((Double)value, out);
                } else if (value instanceof Number) {
                    // Other Numbers, such as BigInteger, are sent as their toString() text.
                    encodeString(value.toString(), out, charsetEncoder);
                } else if (value instanceof Collection) {
                    encodeCollection((Collection<?>)value, out, charsetEncoder);
                } else if (value instanceof Map) {
                    encodeMap((Map<?, ?>)value, out, charsetEncoder);
                } else if (value instanceof Table) {
                    encodeTable((Table)value, out, charsetEncoder);
                } else if (value instanceof Calendar) {
                    encodeDate(((Calendar)value).getTimeInMillis(), out);
                } else if (value instanceof Date) {
                    encodeDate(((Date)value).getTime(), out);
                } else if (value instanceof InputStream) {
                    InputStream inputStream = (InputStream)value;
                    // The stream's bytes must already be in streamMap from sizing. A stream that
                    // was never sized has no entry and causes an error here.
                    byte[] binary = streamMap.get(inputStream);
                    
                    if (binary == null) {
                        throw new ProtocolEncoderException("inputStream encoding error");
                    }
                    
                    encodeByteArray(binary, out);
                } else if (value instanceof byte[]) {
                    encodeByteArray((byte[])value, out);
                } else if (value instanceof IoBuffer) {
                    IoBuffer ioBuffer = (IoBuffer)value;
                    // The IoBuffer's remaining bytes are copied out through its stream view and
                    // written as binary data.
                    byte[] binary = InputStreamUtils.toByteArray(ioBuffer.asInputStream());

                    encodeByteArray(binary, out);

                } else if (value.getClass().isArray()) {
                    // Arrays other than byte[], primitive ones included, are boxed into a list and
                    // written as 'V'…'z'.
                    int arraySize = java.lang.reflect.Array.getLength(value);
                    List<Object> arrayToList = new ArrayList<Object>(arraySize);

                    for (int i = 0; i < arraySize; i++) {
                        arrayToList.add(java.lang.reflect.Array.get(value, i));
                    }
                    encodeCollection(arrayToList, out, charsetEncoder);
                } else {
                    throw new ProtocolEncoderException(new StringBuilder("Unsupported type : ").append(
                            value.getClass().getName()).toString());
                }
            } catch (Exception e) {
                throw new ProtocolEncoderException(e);
            }
        }

        private void encodeNull(ByteBuffer out) {
            out.put((byte)'N');
        }

        private void encodeString(String value, ByteBuffer out, CharsetEncoder charsetEncoder) {
            // The encoder is shared by every string in the message, so it is reset before each new
            // input.
            charsetEncoder.reset();

            try {
                // The chars are copied into the thread-local buffer and its window is set to
                // exactly this string. Without the limit, chars left over from a longer earlier
                // string would also be encoded.
                CharBuffer charBuffer = charBufferThreadLocal.allocateCharBuffer(value.length());
                char[] charArray = charBuffer.array();

                value.getChars(0, value.length(), charArray, 0);

                charBuffer.position(0);
                charBuffer.limit(value.length());

                // Any error from the chunked write is printed here and not passed on to the
                // caller.
                encodeChunkedString(charBuffer, out, charsetEncoder, (byte)'s', (byte)'S');
            } catch (ProtocolEncoderException e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes each chunk as a 3-byte header, a tag and a 16-bit byte count, followed by the
         * encoded bytes. The header is reserved first and filled in after the chunk is encoded,
         * once its byte count is known. Full chunks get contChar, and the last chunk gets endChar.
         * For example, 70000 ASCII chars in a large enough buffer give 's' 65535, then 'S' 4465.
         */
        private void encodeChunkedString(CharBuffer value, ByteBuffer buffer, CharsetEncoder encoder, byte contChar,
                byte endChar) throws ProtocolEncoderException {
            // An empty string becomes a single end chunk with a zero length.
            if (value.limit() == 0) {
                buffer.put(endChar);
                buffer.putShort((short)0);

                return;
            }

            while (true) {
                // The window is capped at 3 header bytes plus 65535 payload bytes, so each chunk's
                // byte count fits the 2-byte field.
                if (buffer.capacity() > buffer.position() + 65538) {
                    buffer.limit(buffer.position() + 65538);
                } else {
                    buffer.limit(buffer.capacity());
                }

                int startCharPosition = buffer.position();
                buffer.position(buffer.position() + 3);

                CoderResult cr;
                // Once all chars are consumed, flush is called so the encoder can write any final
                // bytes into the next chunk.
                if (value.hasRemaining()) {
                    cr = encoder.encode(value, buffer, true);
                } else {
                    cr = encoder.flush(buffer);
                }

                if (buffer.limit() < buffer.position()) {
                    throw new ProtocolEncoderException("buffer overflow");
                } else if (cr.isOverflow() || (buffer.limit() == buffer.position())) {
                    buffer.put(startCharPosition, contChar);
                    // Absolute puts patch the header without moving the write position.
                    buffer.putShort(startCharPosition + 1, (short)(buffer.position() - (startCharPosition + 3)));
                } else if (cr.isUnderflow()) {
                    buffer.put(startCharPosition, endChar);
                    buffer.putShort(startCharPosition + 1, (short)(buffer.position() - (startCharPosition + 3)));

                    break;
                }
            }

            // The limit was narrowed for each chunk, so it is restored to capacity for the writes
            // that follow.
            buffer.limit(buffer.capacity());
        }

        private void encodeStringBytes(byte[] valueBytes, ByteBuffer out) {
            // Takes bytes that are already encoded and frames them like binary chunks, but with
            // the string tags 's' and 'S'.
            encodeChunkedData(valueBytes, out, (byte)'s', (byte)'S');
        }

        private void encodeBoolean(boolean value, ByteBuffer out) {
            if (value) {
                out.put((byte)'T');
            } else {
                out.put((byte)'F');
            }
        }

        private void encodeByte(byte value, ByteBuffer out) {
            out.put((byte)'C');
            out.put(value);
        }

        private void encodeInt(int value, ByteBuffer out) {
            out.put((byte)'I');

            ByteBufferUtils.putInt(out, value);
        }

        private void encodeLong(long value, ByteBuffer out) {
            out.put((byte)'L');
            ByteBufferUtils.putLong(out, value);
        }

        private void encodeDouble(double value, ByteBuffer out) {
            out.put((byte)'D');
            ByteBufferUtils.putLong(out, Double.doubleToLongBits(value));
        }

        private void encodeCollection(Collection<?> collection, ByteBuffer out, CharsetEncoder charsetEncoder)
                throws ProtocolEncoderException {
            // A list is written with no type and no length: 'V', each element in order, then 'z'.
            out.put((byte)'V');
            for (Object element : collection) {
                encode(element, out, charsetEncoder);
            }
            out.put((byte)'z');
        }

        @SuppressWarnings("unchecked")
        private void encodeMap(Map<?, ?> map, ByteBuffer out, CharsetEncoder charsetEncoder)
                throws ProtocolEncoderException {
            // A map is written as alternating keys and values between 'M' and 'z', in the map's
            // own iteration order.
            out.put((byte)'M');
            for (Object element : map.entrySet()) {
                Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>)element;
                encode(entry.getKey(), out, charsetEncoder);
                encode(entry.getValue(), out, charsetEncoder);
            }
            out.put((byte)'z');
        }

        private void encodeDate(long timeMillis, ByteBuffer out) {
            // A date is written as 'd' followed by the milliseconds since the epoch as an 8-byte
            // long.
            out.put((byte)'d');
            ByteBufferUtils.putLong(out, timeMillis);
        }

        private void encodeByteArray(byte[] value, ByteBuffer out) {

            encodeChunkedData(value, out, (byte)'b', (byte)'B');
        }

        private void encodeTable(Table table, ByteBuffer out, CharsetEncoder charsetEncoder)
                throws ProtocolEncoderException {
            // The layout is 'Z', then a metadata list of 'V', 'l', the column count, and each
            // column's name and type, closed by 'z'. Next comes a list of rows, each row its own
            // 'V'…'z' list, and finally a 'z' to close the table.
            out.put((byte)'Z'); // Table prefix

            TableMetadata tm = table.getMetadata();
            out.put((byte)'V'); // metadata prefix
            out.put((byte)'l'); // metadata length prefix
            ByteBufferUtils.putInt(out, tm.getColumnCount());

            for (int i = 0; i < tm.getColumnCount(); i++) {
                encodeString(tm.getColumnName(i), out, charsetEncoder);
                encodeClass(tm.getColumnType(i), out);
            }
            out.put((byte)'z');

            out.put((byte)'V'); // rows prefix
            for (TableRow row : table.getRows()) {
                out.put((byte)'V'); // row prefix
                // Cells go through the general value dispatch, so their wire types come from the
                // actual values, not from the declared column types.
                for (Object value : row) {
                    encode(value, out, charsetEncoder);
                }
                out.put((byte)'z'); // row suffix
            }
            out.put((byte)'z'); // end of rows
            out.put((byte)'z'); // end of Table
        }

        /**
         * Matches the class by identity, not by subtype, so column types such as ArrayList.class
         * or Short.class are rejected. The name is written as 't', a 2-byte length and its bytes.
         * All names are ASCII, so the char count equals the UTF-8 byte count.
         */
        private void encodeClass(Class<?> classType, ByteBuffer out) throws ProtocolEncoderException {
            String typeName;

            if (classType == Boolean.class || classType == boolean.class) {
                typeName = "bool";
            } else if (classType == Integer.class || classType == int.class) {
                typeName = "int";
            } else if (classType == Long.class || classType == long.class) {
                typeName = "long";
            } else if (classType == Double.class || classType == double.class) {
                typeName = "double";
            } else if (classType == String.class) {
                typeName = "string";
            } else if ((classType == InputStream.class) || (classType == byte[].class)
                    || (classType == IoBuffer.class)) {
                typeName = "binary";
            } else if (classType == Date.class || classType == Calendar.class) {
                typeName = "date";
            } else if (classType == Number.class) {
                typeName = "number";
            } else if (classType == Map.class) {
                typeName = "map";
            } else if (classType == Collection.class) {
                typeName = "list";
            } else if (classType == Table.class) {
                typeName = "table";
            } else {
                throw new IllegalArgumentException(new StringBuilder("Not supported Class for Table, ").append(
                        classType.getName()).toString());
            }

            out.put((byte)'t');
            ByteBufferUtils.putShort(out, (short)typeName.length());

            try {
                out.put(typeName.getBytes("UTF8"));
            } catch (UnsupportedEncodingException e) {
                throw new ProtocolEncoderException(e);
            }
        }

        /**
         * Writes full chunks of exactly 0xffff bytes while 0x10000 or more bytes remain. The rest,
         * which can be up to 0xffff bytes, goes into one end chunk. For example, 0x20000 bytes
         * give two contChar chunks of 65535 bytes and an endChar chunk of 2 bytes. An empty array
         * gives a single end chunk with a zero length.
         */
        private void encodeChunkedData(byte[] value, ByteBuffer buffer, byte contChar, byte endChar) {

            int offset = 0;

            while (true) {
                int remainder = value.length - offset;

                if (remainder < 0x10000) {
                    buffer.put(endChar);
                    // The cast keeps the low 16 bits, which is the remainder's unsigned value,
                    // because it is below 0x10000.
                    ByteBufferUtils.putShort(buffer, (short)remainder);
                    buffer.put(value, offset, remainder);

                    break;
                } else {
                    buffer.put(contChar);
                    // (short)-1 writes the bytes 0xffff, the length of a full chunk.
                    ByteBufferUtils.putShort(buffer, (short)-1);
                    buffer.put(value, offset, 0xffff);

                    // 한 chunk에는 최대 0xffff 바이트가 기록된다.
                    offset += 0xffff;
                }
            }
        }
    }
}
