package com.nhncorp.lucy.bloc.http.json.serializer;

import com.fasterxml.jackson.core.Base64Variants;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.nhncorp.lucy.bloc.http.json.JsonConverter;

import java.io.IOException;

/**
 * Writes a byte[] as the object {"json.expansion@key": JsonConverter.JSON_BINARY, "json.expansion@value":
 * the bytes in Base64}, which JsonDeserializer and BlocDeserializer turn back into a byte[].
 */
public class ByteArraySerializer extends StdSerializer<byte[]> {

    private static final long serialVersionUID = 1L;

    public ByteArraySerializer() {
        super(byte[].class);
    }

    @Override
    public void serialize(byte[] value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeStartObject();
        gen.writeStringField(JsonConverter.EXPANSION_KEY, JsonConverter.JSON_BINARY);
        gen.writeStringField(JsonConverter.EXPANSION_VALUE, Base64Variants.getDefaultVariant().encode(value));
        gen.writeEndObject();
    }
}
