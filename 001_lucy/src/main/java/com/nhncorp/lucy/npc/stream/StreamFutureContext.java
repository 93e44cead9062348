/*
 * Mutable holder for a remaining-size counter, a last flag and an ordered list of byte arrays;
 * getByteArrays returns the live list itself, not a copy.
 */
package com.nhncorp.lucy.npc.stream;

import java.util.ArrayList;
import java.util.List;

class StreamFutureContext {

    private boolean isLast = false;
    private int remaningSize = 0;
    private final List<byte[]> byteArrayList = new ArrayList<byte[]>();

    void setRemaningSize(int byteSize) {
        this.remaningSize = byteSize;
    }

    void addByteArrays(byte[] byteArray) {
        byteArrayList.add(byteArray);
    }

    void setLast(boolean isLast) {
        this.isLast = isLast;
    }

    int getRemaningSize() {
        return this.remaningSize;
    }

    List<byte[]> getByteArrays() {
        return this.byteArrayList;
    }

    boolean isLast() {
        return this.isLast;
    }
}
