/*
 * Presents a streamed map as a read-only java.util.Map that fills itself lazily. It pulls one
 * key/value pair at a time from the StreamFuture given at construction, only when a query needs
 * it, and keeps the pairs in stream order in a LinkedHashMap. Its state goes through
 * StreamObjectState from START to READ_MESSAGE and then to FINISH or ERROR, and pairs are read
 * only in READ_MESSAGE. Before each peek at the stream, readChildsRemainingMessage drains any
 * nested structures already stored as keys or values. readRemainingMessage loads every pair that
 * is left, while mutating and view methods throw UnsupportedOperationException.
 */
package com.nhncorp.lucy.npc.stream;

import com.nhncorp.lucy.npc.IllegalProtocolException;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * LinkedHashMap과 연산을 수행한다.<br/>
 *
 */
public class StreamMap implements Map, NonBottomNpcStreamDataStruct {

    /**
     * Holds the entries read so far, in stream order; a duplicate key in the stream replaces the
     * earlier value but keeps the first position.
     */
    private final Map<Object, Object> innerMap = new LinkedHashMap<Object, Object>();

    /**
     * Changed only through changeState, so an illegal transition throws IllegalStateException from
     * the enum.
     */
    private StreamObjectState currentState = StreamObjectState.NONE;

    private final StreamFuture callBackFuture;

    StreamMap(StreamFuture loadFuture) {
        this.callBackFuture = loadFuture;

        // NONE accepts only START, so this step must come first; an end marker right after it
        // means an empty map, which goes straight to FINISH.
        changeState(StreamObjectState.START);

        // MAP_END_CHAR ('z') marks the end of the map.
        if (callBackFuture.isSameSingleChar(MAP_END_CHAR)) {
            callBackFuture.readSingleChar();
            changeState(StreamObjectState.FINISH);
        } else {
            changeState(StreamObjectState.READ_MESSAGE);
        }
    }

    @Override
    public int size() {
        // Counts one extra while a pair is still pending, so this is a lower bound rather than the
        // final size: with 3 pairs read and more on the stream it returns 4. The call may drain
        // children and, at the end marker, finish the map.
        if (hasMoreMessage()) {
            return innerMap.size() + 1;
        }

        return innerMap.size();
    }

    @Override
    public boolean isEmpty() {
        // A pending pair means the map is not empty even when nothing is stored yet.
        if (hasMoreMessage()) {
            return false;
        }

        return innerMap.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        if (innerMap.containsKey(key)) {
            return true;
        }

        // Reads one pair per loop and stops at the first match, leaving later pairs unread on the
        // stream.
        while (true) {
            if (hasMoreMessage() == false) {
                break;
            }

            addEntry();

            if (innerMap.containsKey(key)) {
                return true;
            }
        }

        // Reached only once hasMoreMessage reports no more entries, which happens after the end
        // marker.
        return innerMap.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        if (innerMap.containsValue(value)) {
            return true;
        }

        // Same step-by-step scan as containsKey, matching on values instead.
        while (true) {
            if (hasMoreMessage() == false) {
                break;
            }

            addEntry();

            if (innerMap.containsValue(value)) {
                return true;
            }
        }

        return innerMap.containsValue(value);
    }

    @Override
    public Object get(Object key) {
        // A stored null value looks like a missing key here, so asking for such a key reads on
        // until the key shows up with a non-null value or the map ends.
        if (innerMap.get(key) == null) {
            addEntry(key);
        }
        return innerMap.get(key);
    }

    @Override
    public Object put(Object key, Object value) {
        // The map mirrors the stream, so every mutator and view method throws instead of changing
        // or exposing the contents.
        throw new UnsupportedOperationException();
    }

    @Override
    public void putAll(Map t) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object remove(Object key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set keySet() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection values() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set entrySet() {
        throw new UnsupportedOperationException();
    }

    private void addEntry() {
        // Only READ_MESSAGE reads. FINISH is a silent no-op, and any other state is recorded on
        // the future as critical before throwing.
        if (checkState(StreamObjectState.READ_MESSAGE)) {
            Object key, value;
            // Nested structures from earlier entries must be consumed first, or the peek below
            // would see their content instead of the next key.
            readChildsRemainingMessage();
            if (callBackFuture.isSameSingleChar(OBJECT_START_CHARS)) {
                // Key then value, as two consecutive objects read from the future.
                key = callBackFuture.readObject();
                value = callBackFuture.readObject();
                innerMap.put(key, value);
            } else if (callBackFuture.isSameSingleChar(MAP_END_CHAR)) {
                callBackFuture.readSingleChar();
                changeState(StreamObjectState.FINISH);
            } else {
                throw invalidTypeCharacter();
            }
        } else if (checkState(StreamObjectState.FINISH)) {
            return;
        } else {
            Exception e = new IllegalStateException(new StringBuilder().append("Invalid State = ")
                                                                       .append(currentState)
                                                                       .toString());
            callBackFuture.setCriticalException(e);
            throw new StreamFutureException(e);
        }
    }

    /**
     * Calls addEntry until the wanted key has a non-null value or hasMoreMessage reports the end.
     * It returns nothing, so get reads the result back from innerMap.
     */
    private void addEntry(Object wantedkey) {
        if (innerMap.get(wantedkey) != null) {
            return;
        }
        while (true) {
            if (hasMoreMessage() == false) {
                break;
            }

            addEntry();

            if (innerMap.get(wantedkey) != null) {
                return;
            }
        }
    }

    @Override
    public void readRemainingMessage() {
        if (checkState(StreamObjectState.READ_MESSAGE)) {
            Object key;
            Object value;
            // hasMoreMessage drains children before each peek and, on the end marker, already
            // moves the state to FINISH.
            while (hasMoreMessage()) {
                key = callBackFuture.readObject();
                value = callBackFuture.readObject();
                innerMap.put(key, value);
            }
            // FINISH accepts FINISH, so repeating the change after the loop does not throw.
            changeState(StreamObjectState.FINISH);
        } else if (checkState(StreamObjectState.FINISH)) {
            return;
        } else {
            // Unlike addEntry, this path does not record the error on the future.
            throw new IllegalStateException(new StringBuilder().append("Invalid State = ")
                                                               .append(currentState)
                                                               .toString());
        }
    }

    /**
     * Peeks only; only the end marker is consumed. Any other character is consumed, moves the map
     * to ERROR and is recorded on the future before throwing; in ERROR this returns false.
     */
    public boolean hasMoreMessage() {
        if (checkState(StreamObjectState.READ_MESSAGE) == false) {
            return false;
        }

        // Drains first so the peek looks at this map's own next character, not at leftover content
        // of a nested child.
        readChildsRemainingMessage();

        if (callBackFuture.isSameSingleChar(OBJECT_START_CHARS)) {
            return true;
        } else if (callBackFuture.isSameSingleChar(MAP_END_CHAR)) {
            callBackFuture.readSingleChar();
            changeState(StreamObjectState.FINISH);
            return false;
        } else {
            changeState(StreamObjectState.ERROR);
            throw invalidTypeCharacter();
        }
    }

    /**
     * The bad character is consumed, reported in both character and hex form, and recorded on the
     * future; the caller throws the returned exception.
     */
    private StreamFutureException invalidTypeCharacter() {
        // Reading, not peeking, moves the stream past the bad character; for example, 'x' is
        // reported as "x (0x78)".
        char invalidSpecType = callBackFuture.readSingleChar();
        Exception e = new IllegalProtocolException(new StringBuilder().append("invalid type character: ")
                                                                      .append(invalidSpecType)
                                                                      .append(" (")
                                                                      .append("0x")
                                                                      .append(Integer.toHexString(invalidSpecType))
                                                                      .append(")")
                                                                      .toString());
        callBackFuture.setCriticalException(e);
        return new StreamFutureException(e);
    }

    public void readChildsRemainingMessage() {
        if (checkState(StreamObjectState.READ_MESSAGE)) {
            // Walks every stored entry on each call, so the cost grows with the number of pairs
            // read so far.
            Iterator<Map.Entry<Object, Object>> iter = innerMap.entrySet().iterator();
            Map.Entry<Object, Object> entry = null;
            Object key = null;
            Object value = null;
            while (iter.hasNext()) {
                entry = iter.next();
                key = entry.getKey();
                value = entry.getValue();
                try {
                    if (key instanceof NpcStreamDataStruct) {
                        ((NpcStreamDataStruct) key).readRemainingMessage();
                    }
                    if (value instanceof NpcStreamDataStruct) {
                        ((NpcStreamDataStruct) value).readRemainingMessage();
                    }
                } catch (Exception e) {
                    // Any exception from a child is wrapped in a new StreamFutureException.
                    throw new StreamFutureException(e);
                }
            }
        } else {
            throw new IllegalStateException(new StringBuilder().append("Invalid State = ")
                                                               .append(currentState)
                                                               .toString());
        }
    }

    public boolean checkState(StreamObjectState expectedState) {
        // Enum constants are singletons, so comparing by identity is exact.
        if (expectedState == currentState) {
            return true;
        } else {
            return false;
        }

    }

    public void changeState(StreamObjectState nextState) {
        // The enum picks the next state and throws IllegalStateException on a move it does not
        // allow, leaving the field unchanged.
        currentState = currentState.changeState(nextState);
    }

    @Override
    public String toString() {
        return innerMap.toString();
    }
}
