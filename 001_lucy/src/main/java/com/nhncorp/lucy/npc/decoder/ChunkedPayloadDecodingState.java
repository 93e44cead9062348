/*
 * Decodes a chunked payload as repeated pairs: an unsigned 16-bit length, then that many bytes.
 * Each chunk is written to the decoder output as soon as it is read, and a zero length ends the
 * sequence. init starts the machine in the length state, and each data state hands control back to
 * it. Subclasses supply destroy.
 */
package com.nhncorp.lucy.npc.decoder;

import external.org.apache.mina.common.IoBuffer;
import external.org.apache.mina.filter.codec.ProtocolDecoderException;
import external.org.apache.mina.filter.codec.ProtocolDecoderOutput;
import external.org.apache.mina.filter.codec.statemachine.DecodingState;
import external.org.apache.mina.filter.codec.statemachine.DecodingStateMachine;
import external.org.apache.mina.filter.codec.statemachine.FixedLengthDecodingState;
import external.org.apache.mina.filter.codec.statemachine.ShortIntegerDecodingState;

abstract class ChunkedPayloadDecodingState extends DecodingStateMachine {

    protected DecodingState init() throws Exception {
        return readChunkLength;
    }

    protected abstract void destroy() throws Exception;

    private final DecodingState readChunkLength = new ShortIntegerDecodingState() {

        @Override
        protected DecodingState finishDecode(short value,
                ProtocolDecoderOutput out) throws Exception {
            // Masking with 0xffff reads the short as unsigned, so 0xFFFF becomes 65535 rather than
            // -1. The result lies in 0..65535.
            int length = value &0xffff;
            if (length == 0) {
                // A zero length is the terminator, and null is returned as the next state.
                return null;
            } else {
                if (length < 0) {
                    throw new ProtocolDecoderException(
                            new StringBuilder().append("Wrong chunk length: ")
                            .append(length).append(" (expected: 0+)").toString());
                }

                // A new fixed-length state is built for each chunk, sized to this chunk's length.
                // After writing the bytes it returns readChunkLength so the next length is read.
                return new FixedLengthDecodingState(length) {

                    @Override
                    protected DecodingState finishDecode(IoBuffer readData,
                            ProtocolDecoderOutput out) throws Exception {
                        out.write(readData);
                        return readChunkLength;
                    }
                };
            }
        }
    };
}
