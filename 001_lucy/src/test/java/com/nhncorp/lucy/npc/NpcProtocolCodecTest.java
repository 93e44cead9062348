/*
 * Checks NPC framing on its own: the payload is an opaque buffer that must come back byte for
 * byte, along with the header fields and user options. encode() runs the factory's encoder and
 * takes the buffer it wrote from the session's encoder queue, while decoded messages collect in
 * the decoder queue in arrival order. Frames are fed whole, split at arbitrary cuts, packed three
 * to a buffer, and with a broken signature followed by a good frame. This checks that one decoder
 * instance holds partial frames across calls and recovers after an error.
 */
package com.nhncorp.lucy.npc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import external.org.apache.mina.common.IoBuffer;
import external.org.apache.mina.filter.codec.ProtocolCodecSession;
import external.org.apache.mina.filter.codec.ProtocolDecoder;
import external.org.apache.mina.filter.codec.ProtocolDecoderException;
import external.org.apache.mina.filter.codec.ProtocolEncoder;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.junit.Test;

/**
 * The NPC frame written by NpcProtocolEncoder is read back by NpcProtocolDecoder, both taken from
 * NpcProtocolCodecFactory and run through MINA's codec session.
 */
public class NpcProtocolCodecTest {

    private final NpcProtocolCodecFactory factory = new NpcProtocolCodecFactory();

    private final ProtocolCodecSession session = new ProtocolCodecSession();

    private IoBuffer encode(NpcMessage message) throws Exception {
        ProtocolEncoder encoder = factory.getEncoder(session);
        encoder.encode(session, message, session.getEncoderOutput());
        return (IoBuffer) session.getEncoderOutputQueue().poll();
    }

    private static DefaultNpcMessage message(byte[] payload) {
        DefaultNpcMessage message = new DefaultNpcMessage();
        message.setPayload(IoBuffer.wrap(payload));
        return message;
    }

    /**
     * Copies from the buffer's position to its limit, which leaves the buffer consumed.
     */
    private static byte[] bytes(Object payload) {
        IoBuffer buffer = (IoBuffer) payload;
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    @Test
    public void frameKeepsHeaderOptionsAndPayload() throws Exception {
        // Only the last of the 20 bytes is set, so a checksum that was shifted or zeroed in
        // transit would differ.
        byte[] checksum = new byte[20];
        checksum[19] = 1;
        DefaultNpcMessage sent = message(new byte[] {'r', 1, 0, 'N', 'z'});
        sent.setNamespace("service.name");
        // A negative transaction id and the smallest byte value for transport control check that
        // sign bits survive the frame.
        sent.setTransactionId(-12345);
        sent.setTransportControl((byte) -128);
        sent.setPayloadFilterStatus(1);
        sent.setPayloadChecksum(checksum);
        sent.setPayloadCharset(Charset.forName("MS949"));
        sent.setUserOption(new UserOptionIndex(1, 0), new byte[] {1});
        sent.setUserOption(new UserOptionIndex(1, 30), new byte[] {2, 3});
        // An empty option value must come back as an empty array. That keeps it distinct from the
        // null of an option never set, as the check on (2, 0) shows.
        sent.setUserOption(new UserOptionIndex(3, 5), new byte[0]);

        ProtocolDecoder decoder = factory.getDecoder(session);
        decoder.decode(session, encode(sent), session.getDecoderOutput());
        NpcMessage received = (NpcMessage) session.getDecoderOutputQueue().poll();

        assertEquals("service.name", received.getNamespace());
        assertEquals(-12345, received.getTransactionId());
        assertEquals((byte) -128, received.getTransportControl());
        assertEquals(1, received.getPayloadFilterStatus());
        assertArrayEquals(checksum, received.getPayloadChecksum());
        assertEquals(Charset.forName("MS949"), received.getPayloadCharset());
        assertArrayEquals(new byte[] {1}, received.getUserOption(new UserOptionIndex(1, 0)));
        assertArrayEquals(new byte[] {2, 3}, received.getUserOption(new UserOptionIndex(1, 30)));
        assertArrayEquals(new byte[0], received.getUserOption(new UserOptionIndex(3, 5)));
        assertNull(received.getUserOption(new UserOptionIndex(2, 0)));
        assertArrayEquals(new byte[] {'r', 1, 0, 'N', 'z'}, bytes(received.getPayload()));
    }

    @Test
    public void defaultsSurviveAndSplitInputIsJoined() throws Exception {
        // The payload is 65535 * 2 + 100 = 131170 bytes. The marks at index 65535 and at the end
        // catch a byte lost or repeated where payload pieces are joined.
        byte[] payload = new byte[65535 * 2 + 100];
        Arrays.fill(payload, (byte) 'x');
        payload[65535] = 1;
        payload[payload.length - 1] = 2;
        IoBuffer first = encode(message(payload));
        IoBuffer second = encode(message(new byte[] {'z'}));

        IoBuffer stream = IoBuffer.allocate(first.remaining() + second.remaining());
        stream.put(first).put(second).flip();
        byte[] all = bytes(stream);

        ProtocolDecoder decoder = factory.getDecoder(session);
        // Cut inside the header, inside a chunk and inside the second frame.
        int[] cuts = {0, 5, 70000, all.length - 3, all.length};
        // Makes four decode calls, on bytes 0-5, 5-70000, 70000 to three before the end, and the
        // last three. Each call can end mid-frame, so the same decoder must carry state from one
        // call to the next.
        for (int i = 0; i < cuts.length - 1; i++) {
            decoder.decode(session, IoBuffer.wrap(all, cuts[i], cuts[i + 1] - cuts[i]), session.getDecoderOutput());
        }

        NpcMessage big = (NpcMessage) session.getDecoderOutputQueue().poll();
        NpcMessage small = (NpcMessage) session.getDecoderOutputQueue().poll();
        // The first message set no header fields, so these are the defaults as they come out of
        // decoding.
        assertNull(big.getNamespace());
        assertEquals(Constant.DEFAULT_PAYLOAD_CHARSET, big.getPayloadCharset());
        assertEquals(0, big.getTransportControl());
        assertEquals(0, big.getUserOptionCount());
        assertArrayEquals(payload, bytes(big.getPayload()));
        assertArrayEquals(new byte[] {'z'}, bytes(small.getPayload()));
        assertTrue(session.getDecoderOutputQueue().isEmpty());
    }

    @Test
    public void multiByteNamespaceIsSizedInBytes() throws Exception {
        DefaultNpcMessage sent = message(new byte[] {'z'});
        // The namespace has multi-byte characters, so its byte length differs from its character
        // count. A length taken in characters would misplace everything after it.
        sent.setNamespace("서비스.이름");

        factory.getDecoder(session).decode(session, encode(sent), session.getDecoderOutput());

        assertEquals("서비스.이름", ((NpcMessage) session.getDecoderOutputQueue().poll()).getNamespace());
    }

    @Test
    public void transportLengthAbove32767IsRead() throws Exception {
        DefaultNpcMessage sent = message(new byte[] {'z'});
        byte[] option = new byte[255];
        option[254] = 5;
        // 5 blocks × 31 bits gives 155 options of 255 bytes, 39525 bytes in all. That is above
        // 32767, so a length read as a signed 16-bit value would go negative. The marked last byte
        // of the option at (5, 30) must arrive intact.
        for (int block = 1; block <= 5; block++) {
            for (int bit = 0; bit < 31; bit++) {
                sent.setUserOption(new UserOptionIndex(block, bit), option);
            }
        }

        factory.getDecoder(session).decode(session, encode(sent), session.getDecoderOutput());

        NpcMessage received = (NpcMessage) session.getDecoderOutputQueue().poll();
        assertArrayEquals(option, received.getUserOption(new UserOptionIndex(5, 30)));
        assertArrayEquals(new byte[] {'z'}, bytes(received.getPayload()));
    }

    @Test
    public void framesOfOneReadAreAllDecoded() throws Exception {
        byte[] frame = bytes(encode(message(new byte[] {'z'})));
        IoBuffer three = IoBuffer.allocate(frame.length * 3);
        three.put(frame).put(frame).put(frame).flip();
        factory.getDecoder(session).decode(session, three, session.getDecoderOutput());
        // All three frames arrive in one buffer, and each must be output, not only the first.
        assertEquals(3, session.getDecoderOutputQueue().size());
    }

    @Test
    public void wrongSignatureIsRejectedAndLeavesNothingBehind() throws Exception {
        byte[] frame = bytes(encode(message(new byte[] {'z'})));
        byte[] wrong = frame.clone();
        // Replacing the first byte with 0x10 breaks the signature, and the decoder's message must
        // say so.
        wrong[0] = 0x10;
        ProtocolDecoder decoder = factory.getDecoder(session);
        try {
            decoder.decode(session, IoBuffer.wrap(wrong), session.getDecoderOutput());
            fail("decoded a frame without the NPC signature");
        } catch (ProtocolDecoderException expected) {
            assertTrue(expected.getMessage().contains("Wrong signature"));
        }
        // The same decoder then accepts a good frame. The failed buffer was dropped, so no
        // leftover bytes mix into the next frame.
        decoder.decode(session, IoBuffer.wrap(frame), session.getDecoderOutput());
        assertArrayEquals(new byte[] {'z'}, bytes(((NpcMessage) session.getDecoderOutputQueue().poll()).getPayload()));
    }
}
