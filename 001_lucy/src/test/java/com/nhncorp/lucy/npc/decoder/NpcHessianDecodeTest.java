/*
 * Round-trips whole frames through NpcHessianEncoder and NpcHessianDecode, which work on
 * ByteBuffers and combine the NPC header with the Hessian body. decodeCall reads the charset from
 * the frame, while decodeReply is given one, here UTF-8. The tests check that header fields and
 * user options come back beside the decoded payload and that a fault keeps its message. A
 * corrupted body, or a reply read as a call, must fail with ProtocolDecoderException.
 */
package com.nhncorp.lucy.npc.decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.nhncorp.lucy.hessian.type.DefaultTable;
import com.nhncorp.lucy.hessian.type.DefaultTableMetadata;
import com.nhncorp.lucy.hessian.type.Table;
import com.nhncorp.lucy.net.call.Call;
import com.nhncorp.lucy.net.call.DefaultCall;
import com.nhncorp.lucy.net.call.DefaultFault;
import com.nhncorp.lucy.net.call.DefaultReturnValue;
import com.nhncorp.lucy.net.call.Fault;
import com.nhncorp.lucy.net.call.ReturnValue;
import com.nhncorp.lucy.npc.DefaultNpcMessage;
import com.nhncorp.lucy.npc.NpcMessage;
import com.nhncorp.lucy.npc.UserOptionIndex;
import com.nhncorp.lucy.npc.encoder.NpcHessianEncoder;

import external.org.apache.mina.filter.codec.ProtocolDecoderException;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Calls and replies framed by NpcHessianEncoder are read back by NpcHessianDecode.
 */
public class NpcHessianDecodeTest {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final Charset MS949 = Charset.forName("MS949");

    @Test
    public void callCarriesHeaderAndEachValueType() throws Exception {
        DefaultTableMetadata metadata = new DefaultTableMetadata();
        // A Date column checks that a table cell keeps a non-primitive type, both in its metadata
        // and in its value.
        metadata.addColumn("when", Date.class);
        DefaultTable table = new DefaultTable(metadata);
        table.addRow(new Date(5000L));

        DefaultCall call = new DefaultCall();
        call.setObjectName("bloc.service");
        call.setMethodName("find");
        // The call carries one parameter of each kind, starting with null. 42 and 42L must come
        // back as Integer and Long respectively.
        call.setParameters(null, true, false, 42, 42L, 4.25d, "값", new byte[] {9, 8}, new Date(1000L),
            Arrays.asList("x", 1), Collections.singletonMap("key", 2.0d), table);
        Map<UserOptionIndex, byte[]> headers =
            Collections.singletonMap(new UserOptionIndex(1, 3), new byte[] {7, 7});

        // 77 becomes the transaction id and MS949 the payload charset, and the headers map
        // supplies the one user option.
        ByteBuffer frame = NpcHessianEncoder.encodeCall(headers, call, 77, MS949);
        NpcMessage message = NpcHessianDecode.decodeCall(frame);

        assertEquals("bloc.service", message.getNamespace());
        assertEquals(77, message.getTransactionId());
        assertEquals(MS949, message.getPayloadCharset());
        assertArrayEquals(new byte[] {7, 7}, message.getUserOption(new UserOptionIndex(1, 3)));

        Call decoded = (Call) message.getPayload();
        // The call's object name comes back twice: as the message namespace and as the decoded
        // Call's object name.
        assertEquals("bloc.service", decoded.getObjectName());
        assertEquals("find", decoded.getMethodName());
        List<Object> parameters = decoded.getParameters();
        assertEquals(Arrays.<Object>asList(null, true, false, 42, 42L, 4.25d, "값"), parameters.subList(0, 7));
        assertArrayEquals(new byte[] {9, 8}, (byte[]) parameters.get(7));
        assertEquals(new Date(1000L), parameters.get(8));
        assertEquals(Arrays.asList("x", 1), parameters.get(9));
        assertEquals(Collections.singletonMap("key", 2.0d), parameters.get(10));
        Table decodedTable = (Table) parameters.get(11);
        assertEquals(Date.class, decodedTable.getMetadata().getColumnType(0));
        assertEquals(new Date(5000L), decodedTable.getRows().get(0).getObject(0));
    }

    @Test
    public void replyAndFaultAreReadBack() throws Exception {
        DefaultNpcMessage reply = new DefaultNpcMessage();
        reply.setTransactionId(3);
        reply.setPayload(new DefaultReturnValue(Arrays.asList("a", "b")));
        ReturnValue value = (ReturnValue) NpcHessianDecode.decodeReply(NpcHessianEncoder.encodeReply(reply), UTF8);
        assertEquals(Arrays.asList("a", "b"), value.get());

        DefaultNpcMessage fault = new DefaultNpcMessage();
        fault.setPayload(new DefaultFault("E1", "failed", null));
        Fault decoded = (Fault) NpcHessianDecode.decodeReply(NpcHessianEncoder.encodeReply(fault), UTF8);
        // A code that is no number travels as the fallback code.
        assertEquals("999", decoded.getCode());
        assertEquals("failed", decoded.getMessage());
        // A null detail stays null after decoding.
        assertNull(decoded.getDetail());
    }

    @Test
    public void undecodableHessianBodyFails() throws Exception {
        DefaultNpcMessage reply = new DefaultNpcMessage();
        reply.setPayload(new DefaultReturnValue("text"));
        ByteBuffer frame = NpcHessianEncoder.encodeReply(reply);
        // notACall is copied before the frame is changed. In the frame, limit - 3 - 7 = limit - 10
        // lands on the 'S' type byte, so writing '?' there leaves a value type the decoder does
        // not know.
        ByteBuffer notACall = ByteBuffer.wrap(Arrays.copyOfRange(frame.array(), frame.position(), frame.limit()));
        // The Hessian body is the last bytes before the 2-byte end chunk: 'r' 1 0 'S' 0 4 "text" 'z'.
        frame.put(frame.limit() - 3 - 7, (byte) '?');
        try {
            NpcHessianDecode.decodeReply(frame, UTF8);
            fail("decoded an unknown value type");
        } catch (ProtocolDecoderException expected) {
            // expected
        }

        // A well-formed reply frame given to decodeCall must also fail, because its body is not a
        // call.
        try {
            NpcHessianDecode.decodeCall(notACall);
            fail("decoded a reply as a call");
        } catch (ProtocolDecoderException expected) {
            // expected
        }
    }
}
