/*
 * Checks that HessianCodecFilter replaces an NPC message's payload in place. On receive, Hessian
 * bytes become a Call or an Object array before the message goes to the next filter. On write, a
 * Call, a reply or an Object array becomes an IoBuffer. A dynamic proxy stands in for the next
 * filter and records each event, so the tests can check what was passed on and in which order.
 * Each test builds its messages with message(), which fixes the namespace and the MS949 charset
 * that both directions use.
 */
package com.nhncorp.lucy.hessian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nhncorp.lucy.net.call.Call;
import com.nhncorp.lucy.net.call.DefaultCall;
import com.nhncorp.lucy.net.call.DefaultReturnValue;
import com.nhncorp.lucy.net.call.ReturnValue;
import com.nhncorp.lucy.npc.DefaultNpcMessage;

import external.org.apache.mina.common.DefaultWriteRequest;
import external.org.apache.mina.common.IoBuffer;
import external.org.apache.mina.common.IoFilter.NextFilter;
import external.org.apache.mina.common.IoSession;
import external.org.apache.mina.filter.codec.ProtocolCodecSession;
import external.org.apache.mina.filter.codec.ProtocolDecoderException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class HessianCodecFilterTest {

    private static final Charset MS949 = Charset.forName("MS949");

    private final HessianCodecFilter filter = new HessianCodecFilter();

    private final IoSession session = new ProtocolCodecSession();

    /** Events passed on to the next filter, as "name" followed by the message. */
    private final List<Object> passedOn = new ArrayList<Object>();

    /**
     * Records the event's method name and then args[1], the message or write request (args[0] is
     * the session). After one receive and one write, passedOn therefore holds four entries, which
     * the first test indexes.
     */
    private final NextFilter next = (NextFilter) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {NextFilter.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                passedOn.add(method.getName());
                passedOn.add(args[1]);
                return null;
            }
        });

    private static DefaultNpcMessage message(Object payload) {
        DefaultNpcMessage message = new DefaultNpcMessage();
        // A Call decoded from this message takes "svc" as its object name, because the Hessian
        // call on the wire does not carry it.
        message.setNamespace("svc");
        message.setPayloadCharset(MS949);
        message.setPayload(payload);
        return message;
    }

    @Test
    public void receivedBufferBecomesCallAndWrittenReplyBecomesBuffer() throws Exception {
        DefaultCall call = new DefaultCall();
        call.setMethodName("인사");
        call.setParameters("안녕", 1);
        DefaultNpcMessage received = message(new HessianMessageEncoder().encode((Call) call, MS949));

        filter.messageReceived(next, session, received);

        assertEquals(Arrays.asList("messageReceived", received), passedOn);
        Call decoded = (Call) received.getPayload();
        assertEquals("svc", decoded.getObjectName());
        assertEquals("인사", decoded.getMethodName());
        assertEquals(Arrays.<Object>asList("안녕", 1), decoded.getParameters());

        DefaultNpcMessage reply = message(new DefaultReturnValue("답"));
        DefaultWriteRequest request = new DefaultWriteRequest(reply);
        filter.filterWrite(next, session, request);

        // Index 3 is the write event's request, after the receive name, the received message and
        // the write name. The very same request object must go on, with only its message's payload
        // replaced by the encoded buffer.
        assertSame(request, passedOn.get(3));
        IoBuffer written = (IoBuffer) reply.getPayload();
        ReturnValue value = (ReturnValue) new HessianMessageDecoder().decodeReply(written, MS949);
        assertEquals("답", value.get());
    }

    @Test
    public void handshakeArrayGoesOutAsMessageAndComesBackAsArray() throws Exception {
        DefaultNpcMessage handshake = message(new Object[] {100, new byte[] {1, 2}});
        filter.filterWrite(next, session, new DefaultWriteRequest(handshake));
        assertTrue(handshake.getPayload() instanceof IoBuffer);

        // The message just written is fed back as if it had been received, so the IoBuffer that
        // filterWrite left in the payload must decode back to the original two-element array.
        filter.messageReceived(next, session, handshake);

        Object[] values = (Object[]) handshake.getPayload();
        assertEquals(100, values[0]);
        assertArrayEquals(new byte[] {1, 2}, (byte[]) values[1]);
    }

    @Test
    public void unknownMessageTypeIsRejected() throws Exception {
        try {
            filter.messageReceived(next, session, message(IoBuffer.wrap(new byte[] {'x', 1, 0, 'z'})));
            fail("passed on an unknown message type");
        } catch (ProtocolDecoderException expected) {
            // Decoding fails before the next filter is reached, so not even the event name is
            // recorded.
            assertTrue(passedOn.isEmpty());
        }
    }
}
