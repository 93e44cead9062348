/*
 * Holds one process-wide Jackson ObjectMapper, configured in the static block and shared by every
 * conversion here. Writing uses custom serializers for dates, byte arrays and big numbers. Reading
 * goes through JsonDeserializer, which turns two-field objects keyed by EXPANSION_KEY and
 * EXPANSION_VALUE back into those types.
 */
package com.nhncorp.lucy.bloc.http.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.nhncorp.lucy.bloc.http.json.serializer.BigDecimalSerializer;
import com.nhncorp.lucy.bloc.http.json.serializer.BigIntegerSerializer;
import com.nhncorp.lucy.bloc.http.json.serializer.ByteArraySerializer;
import com.nhncorp.lucy.bloc.http.json.serializer.DateSerializer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.Date;

public class JsonConverter {
	public static final String EXPANSION_KEY = "json.expansion@key";
	public static final String EXPANSION_VALUE = "json.expansion@value";
	public static final String JSON_DATE = "json.date";
	public static final String JSON_BINARY = "json.binary";
	public static final String JSON_BIGINTEGER = "json.biginteger";
	public static final String JSON_BIGDECIMAL = "json.bigdecimal";

	private static final ObjectMapper mapper = new ObjectMapper();
	private static final SimpleModule module = new SimpleModule();
	private static final ObjectWriter writer;

	static {
		module.addSerializer(Date.class, new DateSerializer());
		module.addSerializer(byte[].class, new ByteArraySerializer());
		module.addSerializer(BigInteger.class, new BigIntegerSerializer());
		module.addSerializer(BigDecimal.class, new BigDecimalSerializer());
		mapper.registerModule(module);
		// Lenient parsing accepts input such as {a:'x', b:NaN}, with unquoted names, single-quoted
		// strings and non-numeric numbers.
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
		mapper.configure(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS, true);

		writer = mapper.writer();
	}

	/**
	 * Serializes each argument separately and joins the results with single spaces, so (1, "a")
	 * gives 1 "a" and no arguments give an empty string. The trailing space is removed only when
	 * something was written.
	 */
	public static String writeValuesAsString(final Object... params)
			throws JsonProcessingException {
		StringBuilder builder = new StringBuilder();
		for (Object param : params) {
			builder.append(mapper.writeValueAsString(param)).append(" ");
		}
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() - 1); // delete last ' '
		}
		return builder.toString();
	}

	/**
	 * Encodes value in the given charset and appends the bytes to buf through a stream wrapper,
	 * starting at buf's writer index.
	 */
	public static void writeValue(Object value, ByteBuf buf, Charset charset)
			throws JsonProcessingException, IOException {
		ByteBufOutputStream os = new ByteBufOutputStream(buf);
		OutputStreamWriter ow = new OutputStreamWriter(os, charset);
		writer.writeValue(ow, value);
	}

	/**
	 * Parses the readable bytes of buf in the given charset and returns every top-level value, in
	 * order.
	 */
	public static Object[] readValues(ByteBuf buf, Charset charset)
			throws JsonProcessingException, IOException {
		ByteBufInputStream is = new ByteBufInputStream(buf);
		InputStreamReader ir = new InputStreamReader(is, charset);
		JsonParser parser = mapper.getFactory().createParser(ir);
		return new JsonDeserializer(parser).readValues();
	}

	public static Object[] readValues(final String json)
			throws JsonProcessingException, IOException {
		JsonParser parser = mapper.getFactory().createParser(json);
		return new JsonDeserializer(parser).readValues();
	}

	/**
	 * Returns null for null, empty or whitespace-only input. Otherwise it returns only the first
	 * top-level value, so "1 2" yields 1.
	 */
	public static Object readValue(String json)
			throws JsonProcessingException, IOException {
		if (json == null || json.isEmpty() || json.trim().isEmpty()) {
			return null;
		}
		return readValues(json)[0];
	}

	public static String writeAsString(Object value)
			throws JsonProcessingException, IOException {
		return writer.writeValueAsString(value);
	}
}
