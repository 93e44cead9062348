/*
 * Round-trips Hessian calls, replies, faults and message arrays through HessianMessageEncoder and
 * HessianMessageDecoder, with UTF-8 as the shared charset. roundTrip wraps a value in a
 * ReturnValue reply, decodes it and checks that every encoded byte was consumed, so a value that
 * leaves trailing bytes fails even if it reads back equal. The other tests cover null versus void
 * replies, values longer than 0xffff, output that grows with what is written, faults built from a
 * Fault or from an exception, calls whose object name comes from the caller, and malformed input.
 * Malformed input must surface as ProtocolDecoderException.
 */
package com.nhncorp.lucy.hessian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nhncorp.lucy.hessian.type.DefaultTable;
import com.nhncorp.lucy.hessian.type.DefaultTableMetadata;
import com.nhncorp.lucy.hessian.type.Table;
import com.nhncorp.lucy.net.call.Call;
import com.nhncorp.lucy.net.call.DefaultCall;
import com.nhncorp.lucy.net.call.DefaultFault;
import com.nhncorp.lucy.net.call.DefaultReturnValue;
import com.nhncorp.lucy.net.call.Fault;
import com.nhncorp.lucy.net.call.Reply;
import com.nhncorp.lucy.net.call.ReturnValue;

import external.org.apache.mina.common.IoBuffer;
import external.org.apache.mina.filter.codec.ProtocolDecoderException;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * What HessianMessageEncoder writes, HessianMessageDecoder reads back.
 */
public class HessianMessageDecoderTest {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final HessianMessageEncoder encoder = new HessianMessageEncoder();

    private final HessianMessageDecoder decoder = new HessianMessageDecoder();

    /**
     * Builds a two-column table whose second row holds a null, so one round trip carries both a
     * typed cell and a null cell. The reply and call tests both use it.
     */
    private static Table table() {
        DefaultTableMetadata metadata = new DefaultTableMetadata();
        metadata.addColumn("id", Integer.class);
        metadata.addColumn("name", String.class);
        DefaultTable table = new DefaultTable(metadata);
        table.addRow(1, "one");
        table.addRow(2, null);
        return table;
    }

    private Object roundTrip(Object value) throws Exception {
        IoBuffer encoded = encoder.encode((Reply) new DefaultReturnValue(value), UTF8);
        Reply reply = decoder.decodeReply(encoded, UTF8);
        assertEquals("the whole reply is read", 0, encoded.remaining());
        return ((ReturnValue) reply).get();
    }

    @Test
    public void replyCarriesEachValueType() throws Exception {
        assertEquals(Boolean.TRUE, roundTrip(true));
        assertEquals(Boolean.FALSE, roundTrip(false));
        assertEquals(Integer.valueOf(-7), roundTrip(-7));
        // 1L << 40 is outside int range, and assertEquals with Long.valueOf fails unless a Long
        // comes back, not an Integer.
        assertEquals(Long.valueOf(1L << 40), roundTrip(1L << 40));
        assertEquals(Double.valueOf(-2.5), roundTrip(-2.5d));
        assertEquals("한글 text", roundTrip("한글 text"));
        assertEquals("", roundTrip(""));
        assertArrayEquals(new byte[] {0, 1, (byte) 0xff}, (byte[]) roundTrip(new byte[] {0, 1, (byte) 0xff}));
        assertEquals(new Date(1234567890123L), roundTrip(new Date(1234567890123L)));
        // The nested list contains a null and a Long, so element types and nulls must survive
        // inside collections, not only at the top level.
        assertEquals(Arrays.<Object>asList(1, "a", null, Arrays.asList(2L)),
            roundTrip(Arrays.<Object>asList(1, "a", null, Arrays.asList(2L))));

        Map<Object, Object> map = new LinkedHashMap<Object, Object>();
        map.put("k", 1);
        map.put(2, Arrays.asList("v"));
        assertEquals(map, roundTrip(map));

        // Column types come back as Class objects. getColumnType(1) is compared by identity with
        // String.class.
        Table table = (Table) roundTrip(table());
        assertEquals(2, table.getMetadata().getColumnCount());
        assertEquals("name", table.getMetadata().getColumnName(1));
        assertSame(String.class, table.getMetadata().getColumnType(1));
        assertEquals(2, table.getRows().size());
        assertEquals(1, table.getRows().get(0).getObject(0));
        assertEquals("one", table.getRows().get(0).getObject(1));
        assertNull(table.getRows().get(1).getObject(1));
    }

    @Test
    public void nullAndVoidRepliesStayApart() throws Exception {
        // A null return value and VOID are different replies. Each must decode to its own
        // singleton, which is checked by identity rather than by equals.
        assertSame(ReturnValue.NULL, decoder.decodeReply(encoder.encode((Reply) new DefaultReturnValue((Object) null), UTF8), UTF8));
        assertSame(ReturnValue.VOID, decoder.decodeReply(encoder.encode((Reply) ReturnValue.VOID, UTF8), UTF8));
    }

    @Test
    public void valuesLongerThanOneChunkAreJoined() throws Exception {
        // 70000 characters exceed 0xffff, so the string cannot go out under one length of at most
        // 0xffff. The trailing non-ASCII character checks the tail after the parts are joined.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 70000; i++) {
            text.append((char) ('a' + i % 26));
        }
        text.append("끝");
        assertEquals(text.toString(), roundTrip(text.toString()));

        // The array is 0x10000 + 10 = 65546 bytes. The marks at index 0xffff and at the last index
        // would move or vanish if the joined parts overlapped or dropped a byte.
        byte[] binary = new byte[0x10000 + 10];
        binary[0xffff] = 9;
        binary[binary.length - 1] = 7;
        assertArrayEquals(binary, (byte[]) roundTrip(binary));
    }

    @Test
    public void bufferIsSizedForWhatIsWritten() throws Exception {
        DefaultTableMetadata metadata = new DefaultTableMetadata();
        metadata.addColumn("id", Integer.class);
        DefaultTable rows = new DefaultTable(metadata);
        // 100 rows make the encoded reply grow as it is written, and every row must still come
        // back.
        for (int i = 0; i < 100; i++) {
            rows.addRow(i);
        }
        assertEquals(100, ((Table) roundTrip(rows)).getRows().size());

        // A BigDecimal comes back as its string form "1.5", not as a number.
        assertEquals("1.5", roundTrip(new BigDecimal("1.5")));
        assertArrayEquals(new byte[0], (byte[]) roundTrip(new byte[0]));
        // An IoBuffer value is written as its remaining bytes and read back as a plain byte array.
        assertArrayEquals(new byte[] {1, 2}, (byte[]) roundTrip(IoBuffer.wrap(new byte[] {1, 2})));

        // The last of the 5000 bytes is set, so a value cut short or zero-filled would not compare
        // equal. This value travels in a message array rather than in a reply.
        byte[] big = new byte[5000];
        big[4999] = 3;
        assertArrayEquals(big, (byte[]) decoder.decodeMessage(encoder.encode((Object) new Object[] {big}, UTF8), UTF8)[0]);
    }

    @Test
    public void faultKeepsCodeMessageAndDetail() throws Exception {
        Map<String, Object> detail = new LinkedHashMap<String, Object>();
        detail.put("stacktrace", "at here");
        Reply reply = decoder.decodeReply(encoder.encode((Reply) new DefaultFault("404", "not found", detail), UTF8), UTF8);

        Fault fault = (Fault) reply;
        assertEquals("404", fault.getCode());
        assertEquals("not found", fault.getMessage());
        assertEquals(detail, fault.getDetail());

        // Encoding an exception gives a Fault with DEFAULT_CODE, the exception's message, and a
        // detail map whose stacktrace entry names the exception class.
        Fault fromException = (Fault) decoder.decodeReply(encoder.encode(new IllegalStateException("broken"), UTF8), UTF8);
        assertEquals(DefaultFault.DEFAULT_CODE, fromException.getCode());
        assertEquals("broken", fromException.getMessage());
        assertTrue(((Map<?, ?>) fromException.getDetail()).get("stacktrace").toString().contains("IllegalStateException"));
    }

    @Test
    public void callKeepsNamespaceMethodAndParameters() throws Exception {
        DefaultCall call = new DefaultCall();
        // This object name does not come back. decodeCall uses its namespace argument, "svc", as
        // the decoded object name.
        call.setObjectName("ignored.on.the.wire");
        call.setMethodName("메소드");
        call.setParameters("p", 3, null, table());

        Call decoded = decoder.decodeCall("svc", encoder.encode((Call) call, UTF8), UTF8);

        assertEquals("svc", decoded.getObjectName());
        assertEquals("메소드", decoded.getMethodName());
        List<Object> parameters = decoded.getParameters();
        assertEquals(Arrays.<Object>asList("p", 3, null), parameters.subList(0, 3));
        // The table parameter after the null is read back too, but only its row count is checked.
        assertEquals(2, ((Table) parameters.get(3)).getRows().size());
    }

    @Test
    public void messageArrayIsReadAsValues() throws Exception {
        // decodeMessage returns the array elements in order, each with its original type.
        Object[] values = decoder.decodeMessage(encoder.encode((Object) new Object[] {100, "ok", new byte[] {5}}, UTF8), UTF8);

        assertEquals(3, values.length);
        assertEquals(100, values[0]);
        assertEquals("ok", values[1]);
        assertArrayEquals(new byte[] {5}, (byte[]) values[2]);
    }

    @Test
    public void brokenInputFailsAsDecoderException() throws Exception {
        IoBuffer reply = encoder.encode((Reply) new DefaultReturnValue("text"), UTF8);
        // Dropping the last 3 bytes cuts the reply before its end, and decoding must fail rather
        // than return a partial value.
        IoBuffer truncated = IoBuffer.wrap(Arrays.copyOf(reply.array(), reply.remaining() - 3));
        assertDecodeFails(truncated, 'r');

        // After the reply header, 'X' stands where a value type is expected.
        assertDecodeFails(IoBuffer.wrap(new byte[] {'r', 1, 0, 'X', 'z'}), 'r');
        // 'x' is not a message type that decodeMessage accepts, which the filter test relies on as
        // well.
        assertDecodeFails(IoBuffer.wrap(new byte[] {'x', 1, 0, 'z'}), 'm');
        assertDecodeFails(IoBuffer.wrap(new byte[] {'r', 1, 0, 'f', 'S', 0, 1, 'x', 'I', 0, 0, 0, 1, 'z', 'z'}), 'r');
    }

    /**
     * Kind 'r' decodes as a reply and any other kind as a message. Only ProtocolDecoderException
     * is caught, so any other exception propagates and fails the calling test.
     */
    private void assertDecodeFails(IoBuffer in, char kind) {
        try {
            if (kind == 'r') {
                decoder.decodeReply(in, UTF8);
            } else {
                decoder.decodeMessage(in, UTF8);
            }
            fail("decoded " + in);
        } catch (ProtocolDecoderException expected) {
            // expected
        }
    }
}
