/*
 * Exposes one streamed list reply as a read-only java.util.List whose elements are decoded from a
 * StreamFuture only when asked for. After the constructor checks for an immediately closing list,
 * get, size, contains and the index searches pull elements one at a time into innerList. Before
 * each element they drain any nested stream structures already decoded, so the future's buffer
 * sits at this list's next element. The closing char moves the state to FINISH, and an unknown
 * char met while reading an element fails the whole future. Mutators throw, while toArray, subList
 * and the iterators see only decoded elements.
 */
package com.nhncorp.lucy.npc.stream;

import com.nhncorp.lucy.npc.IllegalProtocolException;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class StreamList implements java.util.List, NonBottomNpcStreamDataStruct {

    private final ArrayList innerList = new ArrayList();
    private StreamObjectState currentState = StreamObjectState.NONE;
    private final StreamFuture callBackFuture;

    /**
     * For an empty list the closing char is consumed right away; otherwise elements are left for
     * on-demand reads.
     */
    StreamList(StreamFuture callBackFuture) throws InterruptedException {
        this.callBackFuture = callBackFuture;
        this.changeState(StreamObjectState.START);

        // 'z' terminates the list
        if (this.callBackFuture.isSameSingleChar(LIST_END_CHAR)) {
            this.callBackFuture.readSingleChar();
            this.changeState(StreamObjectState.FINISH);
        } else {
            this.changeState(StreamObjectState.READ_MESSAGE);
        }
    }

    @Override
    public int size() {
        // While elements remain in the stream, the count is one above the decoded number, so loops
        // bounded by size() keep decoding. For example, 2 decoded with more pending gives 3, and
        // get(2) then reads the third.
        if (this.hasMoreMessage()) {
            return innerList.size() + 1;
        } else {
            return innerList.size();
        }
    }

    @Override
    public boolean isEmpty() {
        // hasMoreMessage may consume the closing char and move the list to FINISH.
        if (this.hasMoreMessage()) {
            return false;
        } else {
            return innerList.isEmpty();
        }
    }

    @Override
    public java.util.Iterator iterator() {
        return new StreamIterator(this);
    }

    /**
     * Covers only the elements decoded so far.
     */
    @Override
    public Object[] toArray() {
        return this.innerList.toArray();
    }

    @Override
    public Object[] toArray(Object[] arry) {
        return this.innerList.toArray(arry);
    }

    @Override
    public boolean contains(Object o) {
        // size() is re-evaluated on each pass and get(i) decodes element i, so the scan pulls
        // elements from the stream until o turns up or the stream ends.
        for (int i = 0; i < this.size(); i++) {
            if (this.innerList.contains(o)) {
                return true;
            } else {
                this.get(i);
            }
        }
        return this.innerList.contains(o);
    }

    @Override
    public boolean containsAll(java.util.Collection arg) {
        for (int i = 0; i < this.size(); i++) {
            if (this.innerList.containsAll(arg)) {
                return true;
            } else {
                this.get(i);
            }
        }
        return this.innerList.containsAll(arg);
    }

    @Override
    public void add(int index, Object element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean add(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(java.util.Collection arg) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(int index, java.util.Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object set(int index, Object element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object remove(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object arg0) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(java.util.Collection arg) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(java.util.Collection arg) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object get(int index) {
        addElement(index);
        return innerList.get(index);
    }

    @Override
    public int indexOf(Object o) {
        for (int i = 0; i < this.size(); i++) {
            int index = innerList.indexOf(o);
            if (index != -1) {
                return index;
            } else {
                this.get(i);
            }
        }
        return this.innerList.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        for (int i = 0; i < this.size(); i++) {
            this.get(i);
        }
        return this.innerList.lastIndexOf(o);
    }

    @Override
    public ListIterator listIterator() {
        return listIterator(0);
    }

    /**
     * The cursor holds the index of the last returned element, so starting at index - 1 makes the
     * first next() return element index.
     */
    @Override
    public ListIterator listIterator(int index) {
        return new StreamIterator(this, index - 1);
    }

    @Override
    public List subList(int fromIndex, int toIndex) {
        // Works only on decoded elements; ArrayList.subList throws IndexOutOfBoundsException for a
        // toIndex past them.
        return java.util.Collections.unmodifiableList(innerList.subList(fromIndex, toIndex));
    }

    /**
     * Returns at once for decoded indexes. In READ_MESSAGE it decodes until index exists or the
     * closing char ends the list, after which innerList.get throws IndexOutOfBoundsException. In
     * FINISH nothing is read, and any other state is fatal. For example, get(5) with 2 decoded
     * reads elements 2 to 5 in turn.
     */
    private void addElement(int index) {
        if (index < this.innerList.size()) {
            return;
        }

        if (this.checkState(StreamObjectState.READ_MESSAGE)) {
            while (index >= this.innerList.size()) {
                // Nested stream structures already decoded are drained first, so the next bytes
                // belong to this list and not to a child.
                this.readChildsRemainingMessage();
                if (this.callBackFuture.isSameSingleChar(OBJECT_START_CHARS)) {
                    this.innerList.add(this.callBackFuture.readObject());
                } else if (this.callBackFuture.isSameSingleChar(LIST_END_CHAR)) {
                    this.callBackFuture.readSingleChar();
                    this.changeState(StreamObjectState.FINISH);
                    break;
                } else {
                    // The offending char is consumed so the message can show it as text and hex;
                    // the future is then failed and the connector disposed.
                    char invalidCharacter = this.callBackFuture.readSingleChar();

                    IllegalProtocolException illegalProtocolException = new IllegalProtocolException(
                            "invalid type character: " + invalidCharacter + " (" + "0x"
                            + Integer.toHexString(invalidCharacter) + ")");

                    this.callBackFuture.setCriticalException(illegalProtocolException);
                    throw new StreamFutureException(illegalProtocolException);
                }
            }
        } else if (this.checkState(StreamObjectState.FINISH) == false) {
            IllegalStateException illegalStateException = new IllegalStateException("Invalid State = " + this.currentState);
            this.callBackFuture.setCriticalException(illegalStateException);
            throw new StreamFutureException(illegalStateException);
        }
    }

    /**
     * Decodes every remaining element, so a parent that drains its children moves past this list.
     */
    public void readRemainingMessage() throws IllegalProtocolException {

        if (this.checkState(StreamObjectState.READ_MESSAGE)) {
            while (this.hasMoreMessage()) {
                this.innerList.add(this.callBackFuture.readObject());
            }

            this.changeState(StreamObjectState.FINISH);
        } else {
            if (this.checkState(StreamObjectState.FINISH)) {
                return;
            }
            throw new IllegalStateException("Invalid State = " + this.currentState);
        }
    }

    /**
     * Drains each decoded element that is itself a stream structure, wrapping its exceptions
     * unchecked. Outside READ_MESSAGE it throws IllegalStateException.
     */
    public void readChildsRemainingMessage() {
        if (this.checkState(StreamObjectState.READ_MESSAGE)) {
            java.util.Iterator iter = this.innerList.iterator();

            while (iter.hasNext()) {
                Object eachElements = iter.next();
                if (eachElements instanceof NpcStreamDataStruct) {
                    NpcStreamDataStruct func = (NpcStreamDataStruct) eachElements;
                    try {
                        func.readRemainingMessage();
                    } catch (Exception e) {
                        throw new StreamFutureException(e);
                    }
                }
            }
        } else {
            throw new IllegalStateException("Invalid State = " + this.currentState);
        }
    }

    /**
     * Returns true when the next char is one of OBJECT_START_CHARS. The closing char is read and
     * moves the list to FINISH, and any other char moves it to ERROR.
     */
    @Override
    public boolean hasMoreMessage() {
        if (this.checkState(StreamObjectState.READ_MESSAGE) == false) {
            return false;
        }

        this.readChildsRemainingMessage();

        if (this.callBackFuture.isSameSingleChar(OBJECT_START_CHARS)) {
            return true;
        } else if (this.callBackFuture.isSameSingleChar(LIST_END_CHAR)){
            this.callBackFuture.readSingleChar();

            this.changeState(StreamObjectState.FINISH);
            return false;
        } else {
            this.changeState(StreamObjectState.ERROR);
            return false;
        }
    }

    public boolean checkState(StreamObjectState state) {
        if (state == this.currentState) {
            return true;
        }
        return false;
    }

    /**
     * StreamObjectState decides the resulting state for each requested transition.
     */
    public void changeState(StreamObjectState state) {
        this.currentState = this.currentState.changeState(state);
    }

    @Override
    public String toString() {
        return this.innerList.toString();
    }

    /**
     * Walks only innerList and never pulls from the stream, so elements not yet decoded are not
     * visited; after readRemainingMessage every element is decoded.
     */
    class StreamIterator implements java.util.ListIterator {

        /**
         * Index of the element last returned by next; -1 before the first call.
         */
        private int index = -1;
        private final StreamList streamList;

        public StreamIterator(StreamList list) {
            this(list, -1);
        }

        public StreamIterator(StreamList list, int index) {
            this.streamList = list;
            this.index = index;
        }

        @Override
        public boolean hasNext() {
            if (this.index + 1 < streamList.innerList.size()) {
                return true;
            }
            return false;
        }

        @Override
        public Object next() {
            return streamList.innerList.get(++index);
        }

        @Override
        public boolean hasPrevious() {
            if (index < 0) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        public Object previous() {
            // Returns the element at the cursor and then steps back, so right after next() it
            // returns that same element again.
            return streamList.innerList.get(index--);
        }

        @Override
        public int nextIndex() {
            return this.index + 1;
        }

        @Override
        public int previousIndex() {
            return this.index - 1;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void set(Object arg0) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void add(Object arg0) {
            throw new UnsupportedOperationException();
        }
    }
}
