/*
 * Reads a sequence of 32-bit option flags and, for each bit set in them, a one-byte length
 * followed by that many bytes of option data. Bits are scanned from the most significant (position
 * 0) to the least significant, and a set bit 31 announces another flag instead of an option. For
 * every option it writes two products in order, the overall bit position and then the data buffer,
 * which NpcProtocolDecodingState consumes as pairs.
 */
package com.nhncorp.lucy.npc.decoder;

import external.org.apache.mina.common.IoBuffer;
import external.org.apache.mina.filter.codec.ProtocolDecoderOutput;
import external.org.apache.mina.filter.codec.statemachine.DecodingState;
import external.org.apache.mina.filter.codec.statemachine.DecodingStateMachine;
import external.org.apache.mina.filter.codec.statemachine.FixedLengthDecodingState;
import external.org.apache.mina.filter.codec.statemachine.IntegerDecodingState;
import external.org.apache.mina.filter.codec.statemachine.SingleByteDecodingState;

/**
 * Decodes option flags and the length-prefixed options they announce,
 * writing each option's bit position followed by its data.
 */
abstract class OptionsDecodingState extends DecodingStateMachine
{
    /**
     * Number of flags read in this run; init clears it, and it turns a bit index into an overall
     * position.
     */
    private int optionFlagCount;
    private int optionFlag;
    /**
     * Index of the last bit examined in optionFlag, or -1 before scanning starts.
     */
    private int currentBitPosition;

    protected DecodingState init() throws Exception
    {
        optionFlagCount = 0;
        return readOptionFlag;
    }

    protected abstract void destroy() throws Exception;

    private final DecodingState readOptionFlag = new IntegerDecodingState()
    {
        protected DecodingState finishDecode(int partialOptionFlag, ProtocolDecoderOutput out)
            throws Exception
        {
            // Masking with ~0 keeps every bit; setting -1 makes the scan start at bit 0.
            optionFlag = (partialOptionFlag & ~0);
            currentBitPosition = -1;
            optionFlagCount++;
            return getNextState();
        }
    };

    private final DecodingState readOption = new SingleByteDecodingState()
    {
        protected DecodingState finishDecode(byte b, ProtocolDecoderOutput out) throws Exception
        {
            // The length is an unsigned byte, so an option carries 0 to 255 bytes.
            int optionLength = b & 0xFF;
            return new FixedLengthDecodingState(optionLength)
            {
                protected DecodingState finishDecode(IoBuffer readData, ProtocolDecoderOutput out)
                    throws Exception
                {
                    // Bit 2 of the second flag, for example, gives position 34.
                    int bitPosition = ((optionFlagCount - 1) * 32) + currentBitPosition;
                    out.write(bitPosition);
                    out.write(readData);
                    return getNextState();
                }
            };
        }
    };

    private DecodingState getNextState()
    {
        while (currentBitPosition < 32)
        {
            currentBitPosition++;
            // Shifting left moves the examined bit to bit 31, so flag 0x20000000 first hits at
            // position 2. At 32 Java masks the shift to 0, but the loop stops there either way.
            long shiftedFlag = optionFlag << currentBitPosition;
            boolean hasOption = (shiftedFlag & 0x80000000L) != 0;
            if (hasOption)
            {
                break;
            }
        }

        // Reaching 32 means no set bit remained, so this machine finishes; a flag of 0 finishes at
        // once.
        if (currentBitPosition == 32)
        {
            return null;
        }

        // the last bit of a flag announces another option flag
        if (currentBitPosition == 31)
        {
            return readOptionFlag;
        }

        return readOption;
    }
}
