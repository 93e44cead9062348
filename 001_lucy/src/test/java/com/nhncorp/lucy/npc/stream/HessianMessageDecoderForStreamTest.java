/*
 * Checks that the stream decoder handles input that ends before a fault's or a table row's end
 * marker. In both cases it must throw BufferUnderflowException and leave the buffer position at 0,
 * so decoding can start over from the same place once more bytes arrive.
 */
package com.nhncorp.lucy.npc.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.junit.Test;

/**
 * A value cut off by the end of the bytes received so far waits for more: underflow, and the
 * buffer is back where the value starts.
 */
public class HessianMessageDecoderForStreamTest {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final HessianMessageDecoderForStream decoder = new HessianMessageDecoderForStream();

    @Test
    public void valueCutOffBeforeItsEndMarkerWaitsForMoreBytes() throws Exception {
        // The bytes stop right after an int value, before any end marker, so the decoder runs out
        // of input partway through the fault.
        ByteBuffer fault = ByteBuffer.wrap(new byte[] {'f', 'S', 0, 4, 'c', 'o', 'd', 'e', 'I', 0, 0, 0, 1});
        try {
            decoder.readFault(fault, UTF8);
            fail("read a fault without its end");
        } catch (BufferUnderflowException expected) {
            assertEquals(0, fault.position());
        }

        // Table bytes that end after the first row's int value, before that row's end marker.
        ByteBuffer table = ByteBuffer.wrap(new byte[] {'Z', 'V', 'S', 0, 2, 'i', 'd', 't', 0, 3, 'i', 'n', 't', 'z',
            'V', 'V', 'I', 0, 0, 0, 7});
        try {
            // StreamingUnsupportDecoder is an inner class, so it is created on the decoder
            // instance.
            decoder.new StreamingUnsupportDecoder().decode(table, UTF8);
            fail("read a table row without its end");
        } catch (BufferUnderflowException expected) {
            assertEquals(0, table.position());
        }
    }
}
