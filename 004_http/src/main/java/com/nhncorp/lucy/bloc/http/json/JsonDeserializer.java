/*
 * Turns a Jackson token stream into plain Java values: objects become insertion-ordered maps,
 * arrays become fixed-size lists, and scalars become String, Number, Boolean or null. readValue,
 * readObject and readArray call each other recursively, and each expects the parser to sit on its
 * value's first token. Two-field expansion objects become byte arrays, dates or big numbers. Array
 * reading reuses a per-thread ObjectBuffer.
 */
package com.nhncorp.lucy.bloc.http.json;

import com.fasterxml.jackson.core.Base64Variants;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.util.ObjectBuffer;
import com.fasterxml.jackson.jr.ob.JSONObjectException;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsonDeserializer {
    /**
     * Holds at most one idle buffer per thread. A buffer is taken out while in use, so a nested
     * array never shares its parent's buffer.
     */
    private static final ThreadLocal<ObjectBuffer> arrayBufferCache = new ThreadLocal<ObjectBuffer>();
    private final JsonParser jp;

    public JsonDeserializer(JsonParser jp) {
        this.jp = jp;
    }

    public Object[] readValues() throws JsonParseException, IOException {
        ArrayList<Object> values = new ArrayList<>();
        while (true) {
            // Moves onto the next top-level value's first token. A null token means the input is
            // exhausted, so empty input gives an empty array.
            JsonToken next = jp.nextToken();
            if (next == null) {
                break;
            }
            Object value = readValue();
            values.add(value);
        }
        return values.toArray();
    }

    /**
     * Reads the value starting at the current token and leaves the parser on that value's last
     * token; the callers' following nextToken calls rely on this position.
     */
    private Object readValue() throws JsonParseException, IOException {
        JsonToken token = jp.getCurrentToken();
        if (token == JsonToken.START_OBJECT) {
            Map<String, Object> map = readObject();
            if (isExpansionType(map)) {
                return toExpansionType(map);
            }
            return map;
        }
        else if (token == JsonToken.START_ARRAY) {
            return readArray();
        }
        else if (token == JsonToken.VALUE_STRING) {
            return jp.getText();
        }
        else if (token.isNumeric()) {
            return jp.getNumberValue();
        }
        else if (token.isBoolean()) {
            return jp.getBooleanValue();
        }
        else if (token == JsonToken.VALUE_NULL) {
            return null;
        }
        else {
            throw new JsonParseException("Invalid json", jp.getCurrentLocation());
        }
    }

    /**
     * Called with the parser on START_OBJECT. Objects with one or two fields get small map
     * capacities, and larger ones fall through to the loop. Duplicate names keep the last value,
     * and an empty object returns a shared immutable empty map.
     */
    private Map<String, Object> readObject() throws JsonParseException, IOException {
        JsonToken t = jp.nextToken();
        if (t != JsonToken.FIELD_NAME) {
            return Collections.emptyMap();
        }
        String field1 = jp.getText();
        jp.nextToken();
        Object value1 = readValue();
        if (jp.nextToken() != JsonToken.FIELD_NAME) {
            LinkedHashMap<String, Object> result = new LinkedHashMap<>(2);
            result.put(field1, value1);
            return result;
        }
        String field2 = jp.getText();
        jp.nextToken();
        Object value2 = readValue();
        if (jp.nextToken() != JsonToken.FIELD_NAME) {
            LinkedHashMap<String, Object> result = new LinkedHashMap<>(4);
            result.put(field1, value1);
            result.put(field2, value2);
            return result;
        }
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put(field1, value1);
        result.put(field2, value2);
        do {
            String fieldName = jp.getText();
            jp.nextToken();
            result.put(fieldName, readValue());
        } while (jp.nextToken() != JsonToken.END_OBJECT);
        return result;
    }

    /**
     * Values fill the buffer's current chunk. When that chunk is full, appendCompletedChunk stores
     * it and returns a fresh one, and ptr restarts at 0, so arrays of any length fit. An empty
     * array returns a shared immutable empty list.
     */
    private List<Object> readArray() throws JsonParseException, IOException {
        if (jp.nextToken() == JsonToken.END_ARRAY) {
            return Collections.emptyList();
        }
        ObjectBuffer buffer = getArrayBuffer();
        Object[] values = buffer.resetAndStart();
        int ptr = 0;
        do {
            Object value = readValue();
            if (ptr >= values.length) {
                values = buffer.appendCompletedChunk(values);
                ptr = 0;
            }
            values[ptr++] = value;
        } while (jp.nextToken() != JsonToken.END_ARRAY);
        // The buffer is released only after the whole array is read, so any nested array read
        // through readValue took a buffer of its own.
        List<Object> result = Arrays.asList(buffer.completeAndClearBuffer(values, ptr));
        releaseArrayBuffer(buffer);
        return result;
    }

    /**
     * An object counts as an expansion only when it has exactly these two keys; a third field
     * keeps it a plain map.
     */
    private boolean isExpansionType(Map<String, Object> map) {
        return map.size() == 2 && map.containsKey(JsonConverter.EXPANSION_KEY)
                && map.containsKey(JsonConverter.EXPANSION_VALUE);
    }

    /**
     * For example, {"json.expansion@key":"json.date","json.expansion@value":"1000"} becomes new
     * Date(1000). The value must be a string. Any other key or value type throws
     * JSONObjectException.
     */
    private Object toExpansionType(Map<String, Object> map) throws JSONObjectException {
        Object key = map.get(JsonConverter.EXPANSION_KEY);
        Object value = map.get(JsonConverter.EXPANSION_VALUE);
        if (JsonConverter.JSON_BINARY.equals(key) && value instanceof String) {
            return Base64Variants.getDefaultVariant().decode((String) value);
        }
        if (JsonConverter.JSON_DATE.equals(key) && value instanceof String) {
            return new Date(Long.parseLong((String) value));
        }
        if (JsonConverter.JSON_BIGINTEGER.equals(key) && value instanceof String) {
            return new BigInteger((String) value);
        }
        if (JsonConverter.JSON_BIGDECIMAL.equals(key) && value instanceof String) {
            return new BigDecimal((String) value);
        }
        throw new JSONObjectException("invalid expansion type " + key);
    }

    private void releaseArrayBuffer(ObjectBuffer buffer) {
        ObjectBuffer inCache = arrayBufferCache.get();
        // Caches the returned buffer when no buffer is cached, or when its initialCapacity is at
        // least that of the cached one.
        if (inCache == null || buffer.initialCapacity() >= inCache.initialCapacity()) {
            arrayBufferCache.set(buffer);
        }
    }

    private ObjectBuffer getArrayBuffer() {
        ObjectBuffer buffer = arrayBufferCache.get();
        if (buffer == null) {
            buffer = new ObjectBuffer();
        } else {
            arrayBufferCache.set(null);
        }
        return buffer;
    }
}
