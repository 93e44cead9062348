package com.nhncorp.lucy.hessian;

import java.nio.CharBuffer;

/**
 * One heap CharBuffer per thread, replaced by a larger one when a longer string asks for it.
 */
public class CharBufferThreadLocal extends ThreadLocal<CharBuffer> {

    private static final int INITIAL_CAPACITY = 1024;

    @Override
    protected CharBuffer initialValue() {
        return CharBuffer.allocate(INITIAL_CAPACITY);
    }

    /**
     * Returns this thread's cleared buffer, holding at least length chars.
     */
    public CharBuffer allocateCharBuffer(int length) {
        CharBuffer buffer = get();
        if (buffer.capacity() < length) {
            buffer = CharBuffer.allocate(Math.max(length, buffer.capacity() * 2));
            set(buffer);
        }
        buffer.clear();
        return buffer;
    }
}
