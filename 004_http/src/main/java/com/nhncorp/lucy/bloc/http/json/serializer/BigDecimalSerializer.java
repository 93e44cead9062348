package com.nhncorp.lucy.bloc.http.json.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.nhncorp.lucy.bloc.http.json.JsonConverter;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Writes a BigDecimal as the object {"json.expansion@key": JsonConverter.JSON_BIGDECIMAL, "json.expansion@value":
 * the text of toString(), which keeps the scale}, which JsonDeserializer and BlocDeserializer turn back into a BigDecimal.
 */
public class BigDecimalSerializer extends StdSerializer<BigDecimal> {

    private static final long serialVersionUID = 1L;

    public BigDecimalSerializer() {
        super(BigDecimal.class);
    }

    @Override
    public void serialize(BigDecimal value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeStartObject();
        gen.writeStringField(JsonConverter.EXPANSION_KEY, JsonConverter.JSON_BIGDECIMAL);
        gen.writeStringField(JsonConverter.EXPANSION_VALUE, value.toString());
        gen.writeEndObject();
    }
}
