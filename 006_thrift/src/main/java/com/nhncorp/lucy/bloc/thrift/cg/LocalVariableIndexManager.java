package com.nhncorp.lucy.bloc.thrift.cg;

/**
 * Hands out local-variable slots upward from a first free slot. Each nextSingle call reserves one
 * slot, enough for a reference or an int, and returns its index.
 */
class LocalVariableIndexManager {
    private int next;

    LocalVariableIndexManager(int from) {
        this.next = from;
    }

    int nextSingle() {
        return next++;
    }
}
