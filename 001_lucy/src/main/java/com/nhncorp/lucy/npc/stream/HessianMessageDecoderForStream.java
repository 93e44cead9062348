/*
 * Decodes a Hessian-style typed response held in a ByteBuffer, where the first byte of each value
 * names its type. decode is the entry point: it fully decodes scalars, strings and tables through
 * the inner StreamingUnsupportDecoder, but for binary, list and map it returns stream objects
 * built on the StreamFuture. The inner decoder recurses through lists, maps and tables. Each of
 * its readers records its start position and restores it on BufferUnderflowException before
 * rethrowing, so an incomplete value leaves the buffer where the attempt began. readReply and
 * readFault handle reply headers and fault bodies with the same shared helpers.
 */
package com.nhncorp.lucy.npc.stream;

import com.nhncorp.lucy.hessian.type.DefaultTable;
import com.nhncorp.lucy.hessian.type.DefaultTableMetadata;
import com.nhncorp.lucy.hessian.type.Table;
import com.nhncorp.lucy.hessian.type.TableMetadata;
import com.nhncorp.lucy.net.call.DefaultFault;
import com.nhncorp.lucy.net.call.Fault;
import com.nhncorp.lucy.npc.IllegalProtocolException;
import com.nhncorp.lucy.npc.util.ByteBufferUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HessianMessageDecoderForStream {
	/**
	 * One instance is reused for every nested value; being an inner class, it uses the outer
	 * class's canRead, assertEquals and isFinished.
	 */
	private StreamingUnsupportDecoder streamingUnsupportDecoder = new StreamingUnsupportDecoder();
	
	/**
	 * Peeks at the type byte without consuming it. For 'b'/'B' the position stays on the type byte
	 * when HessianBinaryInputStream takes over, while for 'V' and 'M' the type byte is consumed
	 * first.
	 */
	Object decode(StreamFuture streamFuture) throws IllegalProtocolException, UnsupportedEncodingException, InterruptedException {
		ByteBuffer in = streamFuture.getResponseBuffer();
		Charset charset = streamFuture.getPayloadCharset();
		
        int startBufferPosition = in.position();
        try {
            canRead(in, 1);
            byte type = in.get(in.position());
            switch (type) {
                case 'S':
                case 's':
                case 'N':
                case 'T':
                case 'F':
                case 'C':
                case 'I':
                case 'L':
                case 'D':
                case 'd':
                case 'Z':
                    return streamingUnsupportDecoder.decode(in, charset);
                    
                case 'b':
                case 'B':
                	return new HessianBinaryInputStream(streamFuture);
                    
                case 'V':
                    in.get();
                    return new StreamList(streamFuture);
                    
                case 'M':
                    in.get();
                    return new StreamMap(streamFuture);
                    
                default:
                	throw new IllegalProtocolException("invalid type character: " + (char) type +
                			" (0x" + Integer.toHexString(type) + ")");
            }
        } catch (BufferUnderflowException e) {
        	// Rewinds to the value's type byte, so a later call made with more data starts the
        	// value over.
        	in.position(startBufferPosition);
        	throw e;
        }
    }
	
	/**
	 * Decodes whole values eagerly from the buffer. Binary becomes byte[], lists become ArrayList,
	 * maps become LinkedHashMap in wire order, and 'Z' becomes a Table.
	 */
	public class StreamingUnsupportDecoder {
		public Object decode(ByteBuffer in, Charset charset) throws IllegalProtocolException, UnsupportedEncodingException, InterruptedException {
	        int startBufferPosition = in.position();
	        try {
	            canRead(in, 1);
	            byte type = in.get(in.position());
	            switch (type) {
	                case 'S':
	                case 's':
	                case 'N':
	                case 'T':
	                case 'F':
	                case 'C':
	                case 'I':
	                case 'L':
	                case 'D':
	                case 'd':
	                    return decodeBottomType(in, charset);
	                    
	                case 'b':
	                case 'B':
	                    return readBinary(in, 'b', 'B');
	                    
	                case 'V':
	                    return readList(in, charset);
	                    
	                case 'M':
	                    return readMap(in, charset);
	                    
	                case 'Z':
	                	return readTable(in, charset);
	                    
	                default:
	                	throw new IllegalProtocolException("invalid type character: " + (char) type +
	                			" (0x" + Integer.toHexString(type) + ")");
	            }
	
	        } catch (BufferUnderflowException e) {
	        	in.position(startBufferPosition);
	        	throw e;
	        }
	    }
		
		/**
		 * Called only after a scalar or string type byte has been peeked. 'N', 'T' and 'F' are
		 * single bytes; the rest go to fixed-width readers or to chunked reading, with string
		 * bytes decoded in the given charset.
		 */
		private Object decodeBottomType(ByteBuffer in, Charset charset) throws IllegalProtocolException, UnsupportedEncodingException {
	        byte type = in.get(in.position());
	        switch (type) {
	            case 'N':
	                in.get();
	                return null;
	                
	            case 'T':
	                in.get();
	                return Boolean.TRUE;
	                
	            case 'F':
	                in.get();
	                return Boolean.FALSE;
	                
	            case 'C':
	                return readChar(in);
	                
	            case 'I':
	                return readInt(in);
	                
	            case 'L':
	                return readLong(in);
	                
	            case 'D':
	                return readDouble(in);
	                
	            case 'd':
	            	return readDate(in);
	                
	            case 'S':
	            case 's':
	            	return new String(readBinary(in, 's', 'S'), charset.name());
	                
	            default:
	                throw new IllegalProtocolException("invalid type character: " + (char) type +
	                		" (0x" + Integer.toHexString(type) + ")");
	        }
	    }

		/**
		 * Layout: 'V', then an optional 'l' with four bytes that are skipped unread, then values
		 * until a 'z', which is consumed. For example, bytes V I 00 00 00 07 z yield [7], and an
		 * immediate 'z' yields an empty list.
		 */
		private List readList(ByteBuffer in, Charset charset) throws IllegalProtocolException, UnsupportedEncodingException, InterruptedException {
	        int startPosition = in.position();
	        List<Object> answer = new ArrayList<Object>();

	        try {
	            canRead(in, 1);
	            assertEquals('V', in.get());

	            canRead(in, 1);
	            if (in.get(in.position()) == 'l') {
	            	
	                canRead(in, 5);
	                in.position(in.position() + 5);
	            }

	            for (;;) {
	            	canRead(in, 1);
	                if( isFinished(in)) {
	                	in.get();
	                	break;
	                }
	                // Nested values go through the eager decoder, so an inner list or binary value
	                // is fully read into memory as well.
	                Object element = streamingUnsupportDecoder.decode(in, charset);
	                answer.add(element);
	            }
	            return answer;

	        } catch (BufferUnderflowException e) {
	        	in.position(startPosition);
	        	throw e;
	        }
	    }
		
		/**
		 * Keys and values alternate until 'z', with no 'l' prefix as lists have. A repeated key
		 * keeps its first insertion position, but the later value replaces the earlier one, as
		 * LinkedHashMap does.
		 */
		private Map readMap(ByteBuffer in, Charset charset) throws IllegalProtocolException, UnsupportedEncodingException, InterruptedException {
	        int startPosition = in.position();
	        Map<Object, Object> answer = new LinkedHashMap<Object, Object>();

	        try {
	            canRead(in, 1);
	            assertEquals('M', in.get());

	            for (;;) {
	            	canRead(in, 1);
	                if (isFinished(in)) {
	                	in.get();
	                	break;
	                }
	                Object key = streamingUnsupportDecoder.decode(in, charset);
	                Object value = streamingUnsupportDecoder.decode(in, charset);
	                answer.put(key, value);
	            }
	            return answer;

	        } catch (BufferUnderflowException e) {
	        	in.position(startPosition);
	        	throw e;
	        }
	    }
		
		/**
		 * A table is a column list followed by a row list and a closing 'z' that readRows
		 * consumes. If either part underflows, the position returns to the 'Z'.
		 */
		private Table readTable(ByteBuffer in, Charset charset) throws IllegalProtocolException, UnsupportedEncodingException, InterruptedException {
	        int startPosition = in.position();

	        try {
	            canRead(in, 1);
	            assertEquals('Z', in.get());

	            TableMetadata tableMetaData = readColumns(in, charset);
	            return readRows(in, charset, tableMetaData);
	        } catch (BufferUnderflowException e) {
	        	in.position(startPosition);
	        	throw e;
	        }
	    }

		/**
		 * Each column is a chunked string name followed by a 't' type descriptor, so name "id"
		 * with type "int" adds column id of type Integer. The 'V'/'l' prefix is handled as in
		 * readList.
		 */
		private DefaultTableMetadata readColumns(ByteBuffer in, Charset charset) throws IllegalProtocolException, UnsupportedEncodingException {
	        int startPosition = in.position();
	        DefaultTableMetadata tm = new DefaultTableMetadata();

	        try {
	            canRead(in, 1);
	            assertEquals('V', in.get());

	            canRead(in, 1);
	            if (in.get(in.position()) == 'l') {
	                canRead(in, 5);
	                in.position(in.position() + 5);
	            }

	            for (;;) {
	            	canRead(in, 1);
	                if (isFinished(in)) {
	                	in.get();
	                	break;
	                }

	                String columnName = new String(readBinary(in, 's', 'S'), charset.name());
	                Class<?> columnType = readClass(in, charset);
	                tm.addColumn(columnName, columnType);
	            }
	            return tm;
	        } catch (BufferUnderflowException e) {
	        	in.position(startPosition);
	        	throw e;
	        }
	    }

		/**
		 * Rows form a 'V' list whose elements are each 'V', the row's values, then 'z'. After the
		 * row list's own 'z', a further 'z' closes the table. Each row array is sized from the
		 * metadata column count, so a row with fewer values keeps trailing nulls.
		 */
		private DefaultTable readRows(ByteBuffer in, Charset charset, TableMetadata metaData)
		throws IllegalProtocolException, UnsupportedEncodingException, InterruptedException {
	        int startPosition = in.position();
	        DefaultTable table = new DefaultTable(metaData);

	        try {
	            canRead(in, 1);
	            assertEquals('V', in.get());

	            canRead(in, 1);
	            if (in.get(in.position()) == 'l') {
	                canRead(in, 5);
	                in.position(in.position() + 5);
	            }

	            for (;;) {
	            	canRead(in, 1);
	                if (isFinished(in)) {
	                	in.get();
	                	break;
	                }
	                assertEquals('V', in.get());

	                Object[] rowValues = new Object[metaData.getColumnCount()];

	                // There is no counter bound; the row ends only at 'z', and isFinished throws
	                // underflow if the buffer ends mid-row.
	                for (int i = 0; ; ++i) {
	                    if (isFinished(in))
	                        break;
	                    Object value = decode(in, charset);
	                    rowValues[i] = value;
	                }

	                // Consumes the row's closing 'z' that isFinished only peeked at.
	                in.get();
	                table.addRow(rowValues);
	            }

	            canRead(in, 1);
	            assertEquals('z', in.get());
	            return table;
	        } catch (BufferUnderflowException e) {
	        	in.position(startPosition);
	        	throw e;
	        }
	    }

		/**
		 * Reads 't', a two-byte unsigned length, and that many bytes as a type name, then maps the
		 * name to a class. For example, 't' 0x0004 "date" gives Date.class, and any name outside
		 * this set throws IllegalProtocolException.
		 */
		private Class<?> readClass(ByteBuffer in, Charset charset) throws IllegalProtocolException {
	        int startPosition = in.position();

	        try {
	            canRead(in, 3);
	            assertEquals('t', in.get());

	            // Masking with 0xffff treats the length as unsigned, so 0xFFFF means 65535 rather
	            // than -1.
	            int stringSize = in.getShort() & 0xffff;

	            canRead(in, stringSize);

	            byte[] stringBytes = new byte[stringSize];
	            in.get(stringBytes);

	            String typeString = null;
	            // This method does not declare UnsupportedEncodingException, so that exception is
	            // wrapped in a RuntimeException.
	            try {
					typeString = new String(stringBytes, 0, stringSize, charset.name());
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}

	            if ("bool".equals(typeString))
	                return Boolean.class;
	            if ("int".equals(typeString))
	                return Integer.class;
	            if ("long".equals(typeString))
	                return Long.class;
	            if ("double".equals(typeString))
	                return Double.class;
	            if ("string".equals(typeString))
	                return String.class;
	            if ("binary".equals(typeString))
	                return InputStream.class;
	            if ("date".equals(typeString))
	                return Date.class;
	            if ("number".equals(typeString))
	                return Number.class;
	            if ("map".equals(typeString))
	                return Map.class;
	            if ("list".equals(typeString))
	                return Collection.class;
	            if ("table".equals(typeString))
	                return Table.class;

	            throw new IllegalProtocolException("Not supported type string for Table, " + typeString);
	        } catch (BufferUnderflowException e) {
	        	in.position(startPosition);
	        	throw e;
	        }
	    }

	    /**
	     * canRead covers tag and payload together, so a short buffer fails before anything is
	     * consumed. The payload is returned as a raw Byte, not a char.
	     */
	    Byte readChar(ByteBuffer in) throws IllegalProtocolException {
	    	canRead(in, 2);
	        assertEquals('C', in.get());
	        return in.get();
	    }

	    Integer readInt(ByteBuffer in) throws IllegalProtocolException {
	    	canRead(in, 5);
	        assertEquals('I', in.get());
	        return in.getInt();
	    }

	    Long readLong(ByteBuffer in) throws IllegalProtocolException {
	    	canRead(in, 9);
	        assertEquals('L', in.get());
	        return in.getLong();
	    }

	    /**
	     * The eight bytes are read as a long in the buffer's byte order and reinterpreted as IEEE
	     * 754 bits.
	     */
	    Double readDouble(ByteBuffer in) throws IllegalProtocolException {
	    	canRead(in, 9);
	        assertEquals('D', in.get());
	        return Double.longBitsToDouble(in.getLong());
	    }

	    /**
	     * The eight-byte long goes straight to Date, which treats it as milliseconds since the
	     * epoch.
	     */
	    Date readDate(ByteBuffer in) throws IllegalProtocolException {
	    	canRead(in, 9);
	        assertEquals('d', in.get());
	        return new Date(in.getLong());
	    }
	    
		/**
		 * Reads chunks, each made of a type byte, a two-byte unsigned size and that many bytes;
		 * endChar marks the last chunk, and any other type byte counts as a continuation. A lone
		 * endChar chunk is copied directly. Otherwise chunk views are collected and joined, so 'b'
		 * 0x0003 xyz then 'B' 0x0002 pq gives the five bytes xyzpq.
		 */
		byte[] readBinary(ByteBuffer in, int contChar, int endChar) throws IllegalProtocolException {
	        int startPosition = in.position();

	        List<ByteBuffer> chunks = null;
	        Boolean isSingle = null;
	        try {
	            do {
	            	canRead(in, 3);
	                int type = in.get();
	                int chunkSize = (in.getShort() & 0xffff);

	                canRead(in, chunkSize);

	                // Only the first chunk decides between the direct copy and the collected path.
	                if (isSingle == null) {
	                    if (type == endChar) {
	                        isSingle = true;
	                        byte[] bytesToEncode = new byte[chunkSize];
	                        in.get(bytesToEncode);
	                        return bytesToEncode;
	                    }

	                    isSingle = false;
	                    chunks = new LinkedList<ByteBuffer>();
	                }

	                // Zero-length chunks add nothing. The limit is narrowed so slice() covers
	                // exactly this chunk, then restored, and the position is moved past it. Slices
	                // share the buffer's content rather than copying it.
	                if (chunkSize > 0) {
	                    int limit = in.limit();
	                    int chunkStartPosition = in.position();
	                    in.limit(chunkStartPosition + chunkSize);

	                    chunks.add(in.slice());

	                    in.limit(limit);
	                    in.position(in.position() + chunkSize);
	                }

	                if (type == endChar)
	                    break;

	            } while (true);
	        } catch (BufferUnderflowException e) {
	        	in.position(startPosition);
	        	throw e;
	        }

	        if (isSingle)
	            throw new IllegalStateException();

	        return ByteBufferUtils.combineAllBuffersToByteArray(chunks);
	    }
		
	}
	

    /**
     * Checks for the 'r' tag and skips the next two bytes, returning true whenever it returns
     * normally. canRead guards all three bytes first, but a wrong tag throws after the tag byte
     * has been consumed.
     */
    public boolean readReply(ByteBuffer in) throws IllegalProtocolException {
    	canRead(in, 3);
        assertEquals('r', in.get());
        in.getShort(); // skip major and minor
        return true;
    }

    /**
     * Delegates entirely to the supplied reader.
     */
    byte[] readChunkedMessage(ByteBuffer in, ChunkedMessageReader reader) throws IllegalProtocolException {
    	return reader.read(in);
    }

    Fault readFault(StreamFuture streamFuture) throws IllegalProtocolException, UnsupportedEncodingException, InterruptedException {
    	return readFault(streamFuture.getResponseBuffer(), streamFuture.getPayloadCharset());
    }

    /**
     * Reads 'f', then values up to a 'z' that is left unconsumed, and treats them as name/value
     * pairs in a fixed order. "code" is required, while "message" and "detail" are optional but
     * positional. For example, ["code", 500, "message", "bad"] gives code "500", message "bad" and
     * detail null. A fifth, unpaired value is ignored, and fewer than two values throws.
     */
    public Fault readFault(ByteBuffer in, Charset charset) throws IllegalProtocolException, UnsupportedEncodingException, InterruptedException {
    	int startPosition = in.position();
    	try {
	        assertEquals('f', in.get());
	
	        List<Object> values = new ArrayList<Object>(3);
	        while (!isFinished(in))
	        	values.add(streamingUnsupportDecoder.decode(in, charset));
	
	        String message = null;
	        Object detail = null;
	
	        if (2 <= values.size()) {
	            if (!"code".equals(values.get(0)))
	                throw new IllegalProtocolException(
	                		"Unexpected fault parameter: " + values.get(0) + " (expected: \"code\")");
	
	            String code = String.valueOf(values.get(1));
	
	            if (4 <= values.size()) {
	                if (!"message".equals(values.get(2)))
	                    throw new IllegalProtocolException(
	                            "Unexpected fault parameter: " + values.get(2) + " (expected: \"message\")");
	
	                Object messageValue = values.get(3);
	                // A null message value stays null, whereas the code goes through
	                // String.valueOf and a null code would become "null".
	                message = messageValue == null ? null : String.valueOf(values.get(3));
	            }
	
	            if (6 <= values.size()) {
	                if (!"detail".equals(values.get(4)))
	                    throw new IllegalProtocolException(
	                            "Unexpected fault parameter: " + values.get(4) + " (expected: \"detail\")");
	
	                detail = values.get(5);
	            }
	
	            return new DefaultFault(code, message, detail);
	        }
	
	        throw new IllegalProtocolException(
	                "The number of fault parameters is too small: " + values.size() + " (expected: 2+)");
    	} catch (BufferUnderflowException e) {
    		in.position(startPosition);
    		throw e;
    	}
    }
    
    /**
     * Peeks at the next byte without consuming it and reports whether it equals any of the given
     * characters, each narrowed to a byte. With no characters given it returns false, and an empty
     * buffer throws BufferUnderflowException.
     */
    boolean isSameSingleChar(ByteBuffer in, int...expectedChars) {
    	if(0 < in.remaining()) {
	    	for (int exptected: expectedChars) {
	    		if (isEquals((byte)exptected, in.get(in.position())))
	        		return true;
	    	}
	    	return false;
    	} else {
    		throw new BufferUnderflowException();
    	}
    }
    
    /**
     * Consumes one byte; casting a negative byte sign-extends, so 0x80 becomes U+FF80.
     */
    char readSingleChar(ByteBuffer in) {
    	if (0 < in.remaining()) {
    		return (char) in.get();
    	} else {
    		throw new BufferUnderflowException();
    	}
    }

    /**
     * Turns a false answer from ByteBufferUtils.canRead into BufferUnderflowException, which every
     * reader catches in order to rewind.
     */
    private void canRead(ByteBuffer in, int readSize) {
        if (!ByteBufferUtils.canRead(in, readSize))
            throw new BufferUnderflowException();
    }

    /**
     * Compares as bytes, so expected is narrowed first. A mismatch is an IllegalProtocolException,
     * which the rewinding handlers do not catch, so bytes already read stay consumed.
     */
    private void assertEquals(int expected, byte actual) throws IllegalProtocolException {
        if (!isEquals((byte) expected, actual))
            throw new IllegalProtocolException(
            		"Unexpected value: " + (char) actual + " (expected: " + (char) expected + ")");
    }
    
    private boolean isEquals(byte expected, byte actual) {
        if (actual == expected)
            return true;
        return false;
    }
    
    /**
     * Peeks without consuming. Throws underflow if no byte remains.
     */
    private boolean isFinished(ByteBuffer in) {
    	canRead(in, 1);
    	// The same 'z' closes lists, maps, table parts and fault bodies.
    	if (in.get(in.position()) == 'z')
    		return true;
    	return false;
    }
}
