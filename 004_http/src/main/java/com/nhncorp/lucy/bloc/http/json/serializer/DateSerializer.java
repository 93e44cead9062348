package com.nhncorp.lucy.bloc.http.json.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.nhncorp.lucy.bloc.http.json.JsonConverter;

import java.io.IOException;
import java.util.Date;

/**
 * Writes a Date as the object {"json.expansion@key": JsonConverter.JSON_DATE, "json.expansion@value":
 * the epoch milliseconds as decimal text}, which JsonDeserializer and BlocDeserializer turn back into a Date.
 */
public class DateSerializer extends StdSerializer<Date> {

    private static final long serialVersionUID = 1L;

    public DateSerializer() {
        super(Date.class);
    }

    @Override
    public void serialize(Date value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeStartObject();
        gen.writeStringField(JsonConverter.EXPANSION_KEY, JsonConverter.JSON_DATE);
        gen.writeStringField(JsonConverter.EXPANSION_VALUE, String.valueOf(value.getTime()));
        gen.writeEndObject();
    }
}
