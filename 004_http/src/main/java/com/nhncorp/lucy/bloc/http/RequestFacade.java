/*
 * Wraps one FullHttpRequest and its parsed URI, and reads call parameters from it. The constructor
 * resolves the Content-Type header through a shared ContentTypeCache and records the client's
 * address. extractParams reads the body for POST and PUT, and the query string for every other
 * method. Form-style sources yield one map of names to values; each value is parsed as JSON where
 * possible and kept as text otherwise. A JSON body yields whatever JsonConverter.readValues
 * returns, or the whole body as one string if that parse fails.
 */
package com.nhncorp.lucy.bloc.http;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.nhncorp.lucy.bloc.core.processor.InvalidParameterException;
import com.nhncorp.lucy.bloc.http.json.JsonConverter;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class RequestFacade {
    private static final String CONTENT_TYPE_PARAMETERS = "application/parameter";
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String CONTENT_TYPE_URLENCODED = "application/x-www-form-urlencoded";
    /**
     * Static, so one cache is shared by every request on every channel thread.
     */
    private static final ContentTypeCache contentTypeCache = new ContentTypeCache();

    private final FullHttpRequest base;
    private final URI uri;
    private final InetSocketAddress remoteAddress;
    private final ContentType contentType;

    public RequestFacade(ChannelHandlerContext ctx, FullHttpRequest base, URI uri) {
        this.base = base;
        this.uri = uri;

        String contentTypeInString = base.headers().get(HttpHeaders.Names.CONTENT_TYPE);
        this.contentType = contentTypeCache.get(contentTypeInString);

        // The cast needs a socket channel; the address is captured now, while the channel is open.
        this.remoteAddress = ((SocketChannel) ctx.channel()).remoteAddress();
    }

    /**
     * Compares method names as strings: POST and PUT read the body, while GET, DELETE and HEAD
     * read the query string. Any exception, including an unsupported content type, is rethrown as
     * InvalidParameterException. The handler turns that into a failed result carrying the
     * exception's result code.
     */
    public Object[] extractParams(Charset uriEncoding) throws InvalidParameterException {
        try {
            if (HttpMethod.POST.name().equals(base.getMethod().name()) || HttpMethod.PUT.name().equals(base.getMethod().name())) {
                return extractFromBody(base);
            } else {
                return extractFromQueryString(uriEncoding);
            }
        } catch (Exception e) {
            throw new InvalidParameterException("Fail to get arguments from request", e);
        }
    }

    private Object[] extractFromQueryString(Charset uriEncoding) throws JsonParseException, JsonMappingException, IOException {
        Map<String, Object> paramMap = new HashMap<String, Object>();
        QueryStringDecoder decoder = new QueryStringDecoder(uri, uriEncoding);
        Map<String, List<String>> params = decoder.parameters();
        for (Entry<String, List<String>> param : params.entrySet()) {
            // Only the first value of a repeated name is kept; for "?a=1&a=2" only "1" is used.
            String value = param.getValue().get(0);

            Object parsed;
            try {
                parsed = JsonConverter.readValue(value);
            } catch (JsonProcessingException e) {
                // A value that JsonConverter rejects stays as its raw decoded string.
                parsed = value;
            }
            paramMap.put(param.getKey(), parsed);
        }
        // All parameters are passed as a single argument holding the map.
        return new Object[]{paramMap};
    }

    private Object[] extractFromBody(FullHttpRequest original) throws JsonParseException, JsonMappingException, IOException {
        ByteBuf buffer = original.content();
        // application/parameter and form-urlencoded bodies are handled the same way, decoded with
        // the content type's charset rather than the URI encoding.
        if (CONTENT_TYPE_PARAMETERS.equals(contentType.getType())) {
            String body = buffer.toString(contentType.getCharset());
            QueryStringDecoder decoder = new QueryStringDecoder(body, contentType.getCharset(), false);
            Map<String, List<String>> params = decoder.parameters();
            Map<String, Object> paramMap = new HashMap<String, Object>();
            for (Entry<String, List<String>> param : params.entrySet()) {
                String value = param.getValue().get(0);

                Object parsed;
                try {
                    parsed = JsonConverter.readValue(value);
                } catch (JsonProcessingException e) {
                    parsed = value;
                }

                paramMap.put(param.getKey(), parsed);
            }
            return new Object[]{paramMap};
        } else if (CONTENT_TYPE_JSON.equals(contentType.getType())) {
            // Saved because a failed parse may move the reader index; restoring it lets toString
            // below return the whole body instead of only its unread part.
            int readerIndex = buffer.readerIndex();
            try {
                return JsonConverter.readValues(buffer, contentType.getCharset());
            } catch (JsonProcessingException e) {
                buffer.readerIndex(readerIndex);
                return new Object[]{buffer.toString(contentType.getCharset())};
            }
        } else if (CONTENT_TYPE_URLENCODED.equals(contentType.getType())) {
            String body = buffer.toString(contentType.getCharset());
            // The false flag means the body is not treated as having a path. This decoder uses the
            // content type's charset.
            QueryStringDecoder decoder = new QueryStringDecoder(body, contentType.getCharset(), false);
            Map<String, List<String>> params = decoder.parameters();
            Map<String, Object> paramMap = new HashMap<String, Object>();
            for (Entry<String, List<String>> param : params.entrySet()) {
                String value = param.getValue().get(0);

                Object parsed;
                try {
                    parsed = JsonConverter.readValue(value);
                } catch (JsonProcessingException e) {
                    parsed = value;
                }

                paramMap.put(param.getKey(), parsed);
            }
            return new Object[]{paramMap};
        } else {
            // A body with any other content type is rejected, and extractParams wraps this
            // exception.
            throw new IllegalArgumentException("Unsupported contents type: " + contentType.getType());
        }
    }

    public Charset getCharset() {
        // The handler uses this as the response writer's default charset.
        return contentType.getCharset();
    }

    public String getPath() {
        return uri.getPath();
    }

    public String getClientAddress() {
        // getHostName may perform a reverse DNS lookup when the address was not created from a
        // host name.
        return remoteAddress.getHostName();
    }
}
