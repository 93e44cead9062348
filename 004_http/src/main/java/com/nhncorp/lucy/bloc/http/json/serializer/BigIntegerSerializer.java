package com.nhncorp.lucy.bloc.http.json.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.nhncorp.lucy.bloc.http.json.JsonConverter;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Writes a BigInteger as the object {"json.expansion@key": JsonConverter.JSON_BIGINTEGER, "json.expansion@value":
 * the decimal text}, which JsonDeserializer and BlocDeserializer turn back into a BigInteger.
 */
public class BigIntegerSerializer extends StdSerializer<BigInteger> {

    private static final long serialVersionUID = 1L;

    public BigIntegerSerializer() {
        super(BigInteger.class);
    }

    @Override
    public void serialize(BigInteger value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeStartObject();
        gen.writeStringField(JsonConverter.EXPANSION_KEY, JsonConverter.JSON_BIGINTEGER);
        gen.writeStringField(JsonConverter.EXPANSION_VALUE, value.toString());
        gen.writeEndObject();
    }
}
