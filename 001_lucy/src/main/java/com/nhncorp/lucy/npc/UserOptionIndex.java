package com.nhncorp.lucy.npc;

/**
 * Position of a user option: the option block (1 for the first user block, 0 for an unknown bit of
 * the standard block) and the bit within the block's mask, counted from the highest bit.
 */
public final class UserOptionIndex {

    private final int blockIndex;

    private final int bitIndex;

    public UserOptionIndex(int blockIndex, int bitIndex) {
        this.blockIndex = blockIndex;
        this.bitIndex = bitIndex;
    }

    public int getBlockIndex() {
        return blockIndex;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UserOptionIndex)) {
            return false;
        }
        UserOptionIndex that = (UserOptionIndex) obj;
        return blockIndex == that.blockIndex && bitIndex == that.bitIndex;
    }

    @Override
    public int hashCode() {
        return blockIndex * 32 + bitIndex;
    }

    @Override
    public String toString() {
        return blockIndex + ":" + bitIndex;
    }
}
