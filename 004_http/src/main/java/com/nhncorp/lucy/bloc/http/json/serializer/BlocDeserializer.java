/*
 * Turns untyped JSON into plain Java maps, lists and scalars, except that an object carrying
 * exactly the two expansion marker keys becomes a byte array, Date, BigInteger or BigDecimal.
 * mapObject lets the Jackson base class build the map first, then tests and converts it.
 */
package com.nhncorp.lucy.bloc.http.json.serializer;

import com.fasterxml.jackson.core.Base64Variants;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.UntypedObjectDeserializer;
import com.fasterxml.jackson.jr.ob.JSONObjectException;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Map;

public class BlocDeserializer extends UntypedObjectDeserializer {

    private static final long serialVersionUID = -5631525929598919186L;

    @SuppressWarnings("unchecked")
    @Override
    protected Object mapObject(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        Map<String, Object> map = (Map<String, Object>) super.mapObject(jp, ctxt);

        if (isExpansionType(map)) {
            return toExpansionType(map.get("json.expansion@key"), map.get("json.expansion@value"));
        }

        return map;
    }

    private boolean isExpansionType(Map<String, Object> map) {
        // The size check means an object with any extra key stays an ordinary map.
        return map.size() == 2 && map.containsKey("json.expansion@key")
                && map.containsKey("json.expansion@value");
    }

    private Object toExpansionType(Object key, Object value) throws JSONObjectException {
        if ("json.binary".equals(key) && value instanceof String) {
            return Base64Variants.getDefaultVariant().decode((String) value);
        }

        if ("json.date".equals(key) && value instanceof String) {
            // The string holds epoch milliseconds, so "0" yields the epoch start; a non-numeric
            // string throws NumberFormatException.
            return new Date(Long.parseLong((String) value));
        }

        if ("json.biginteger".equals(key) && value instanceof String) {
            return new BigInteger((String) value);
        }

        if ("json.bigdecimal".equals(key) && value instanceof String) {
            return new BigDecimal((String) value);
        }

        // Reached for an unknown type key, or for any value that is not a String.
        throw new JSONObjectException("invalid expansion type " + key);
    }
}
