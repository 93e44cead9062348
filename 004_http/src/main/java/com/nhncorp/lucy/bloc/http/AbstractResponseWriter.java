/*
 * Turns a handler's result into one full HTTP/1.1 response and writes it to the Netty channel.
 * sendJson serializes a value as JSON and send encodes a string. Both pick a charset from the
 * request's Accept-Charset header and pass the bytes to doSend. doSend sets the headers, writes
 * and flushes, then either keeps the connection (closing it only if the write fails) or closes it
 * once the write completes.
 */
package com.nhncorp.lucy.bloc.http;

import com.google.common.net.MediaType;
import com.nhncorp.lucy.bloc.core.processor.BlocResult;
import com.nhncorp.lucy.bloc.http.json.JsonConverter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class to convert MethodResult into HttpResponse.
 */
public abstract class AbstractResponseWriter implements ResponseWriter {

    public static final String JSON_CONTENT_TYPE_PREFIX = "application/json;charset=";
    public static final MediaType APPLICATION_JSON = MediaType.create("application", "json");
    public static final MediaType PLAIN_TEXT = MediaType.create("text", "plain");

    private static final Logger logger = LoggerFactory.getLogger(AbstractResponseWriter.class);

    private static final String SERVER = "BLOC";
    /**
     * Attached only to keep-alive writes: a successful write leaves the connection open for the
     * next request, while a failed one is logged and the channel closed if still open.
     */
    private static final ChannelFutureListener SEND_FAIL_HANDLER = new ChannelFutureListener() {

        @Override
        public void operationComplete(ChannelFuture future) throws Exception {
            if (!future.isSuccess()) {
                logger.warn("Fail to write response", future.cause());
                if (future.channel().isOpen()) {
                    future.channel().close();
                }
            }
        }
    };

    protected final ChannelHandlerContext ctx;
    protected final HttpRequest req;

    /**
     * Read once from the request at construction, from its Connection header and HTTP version; the
     * send methods still take their own keepAlive argument.
     */
    protected final boolean keepAlive;

    protected String path;
    /**
     * Fallback charset used when the request has no Accept-Charset header, names "*", or lists
     * nothing usable.
     */
    protected Charset defaultCharset = Charset.forName("UTF-8");

    public AbstractResponseWriter(ChannelHandlerContext ctx, HttpRequest req) {
        this.ctx = ctx;
        this.req = req;
        this.keepAlive = HttpHeaders.isKeepAlive(req);
    }

    @Override
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public void setDefaultCharset(Charset charset) {
        this.defaultCharset = charset;
    }

    /**
     * A VOID result goes out as an empty body with no Content-Type or Content-Length. If
     * serialization throws IOException, errorText is sent as text instead, and the connection is
     * closed after it whatever keepAlive says.
     */
    protected final void sendJson(int httpStatusCode, Object returnValue, boolean keepAlive) {
        if (returnValue == BlocResult.VOID) {
            doSend(httpStatusCode, Unpooled.EMPTY_BUFFER, null, keepAlive);
        } else {
            Charset responseCharset = decideResponseCharset();
            // Allocated from the channel's allocator; on success it becomes the response body, and
            // on a serialization failure it is released here because it never reaches a response.
            ByteBuf buffer = ctx.alloc().buffer();
            // For example, a UTF-8 choice gives "application/json;charset=UTF-8".
            String contentType = JSON_CONTENT_TYPE_PREFIX + responseCharset.name();

            try {
                JsonConverter.writeValue(returnValue, buffer, responseCharset);
            } catch (IOException e) {
                buffer.release();
                send(HttpResultCode.NOT_DEFINED.getHttpResultCode(),
                        errorText(e), PLAIN_TEXT, false);
                return;
            }

            doSend(httpStatusCode, buffer, contentType, keepAlive);
        }
    }

    /**
     * Text of a plain-text error reply: the cause's type and message, without the stack trace.
     */
    protected String errorText(Throwable cause) {
        return cause.toString();
    }

    private void doSend(int httpStatusCode, ByteBuf buffer, String contentType, boolean keepAlive) {
        // The final false turns off header validation on the response.
        DefaultFullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                HttpResponseStatus.valueOf(httpStatusCode), buffer, false);

        // set content-type and content-length header for Body exist
        if (buffer != Unpooled.EMPTY_BUFFER) {
            // Body presence is decided by identity with the shared EMPTY_BUFFER, so any other
            // buffer, even a zero-length one, gets both headers.
            HttpHeaders.setHeader(res, "Content-Type", contentType);
            HttpHeaders.setContentLength(res, buffer.readableBytes());
        }

        // set Keep-Alive
        HttpHeaders.setKeepAlive(res, keepAlive);

        // set additional informations
        HttpHeaders.setHeader(res, "Server", SERVER);
        HttpHeaders.setDateHeader(res, "Date", new Date());

        ChannelFuture future = ctx.writeAndFlush(res);

        if (keepAlive) {
            future.addListener(SEND_FAIL_HANDLER);
        } else {
            // Without keep-alive the channel is closed once the write completes, whether or not it
            // succeeded.
            future.addListener(ChannelFutureListener.CLOSE);
        }
    }

    protected final void send(int httpStatusCode, String content, MediaType contentType,
            boolean keepAlive) {

        // A null content sends an empty body with no Content-Type or Content-Length; otherwise
        // contentType must be non-null, since its charset is set below.
        if (content == null) {
            doSend(httpStatusCode, Unpooled.EMPTY_BUFFER, null, keepAlive);
            return;
        }

        Charset responseCharset = decideResponseCharset();
        byte[] bytes = content.getBytes(responseCharset);
        ByteBuf buffer = Unpooled.wrappedBuffer(bytes);

        // Sets the charset parameter to the negotiated charset, so the header names the encoding
        // actually used for the bytes.
        MediaType modifiedType = contentType.withCharset(responseCharset);
        doSend(httpStatusCode, buffer, modifiedType.toString(), keepAlive);
    }

    private Charset decideResponseCharset() {
        String chrSets = req.headers().get("Accept-Charset");

        if (chrSets == null) {
            return defaultCharset;
        }

        // Entries are tried in header order and the first usable one wins. For "foo, ISO-8859-1,
        // UTF-8", foo is unsupported and skipped, so ISO-8859-1 is returned. An entry with
        // parameters such as "utf-8;q=0.7" is not a legal charset name and is skipped. A "*"
        // reached first yields defaultCharset.
        String[] charSets = chrSets.split(",");
        Charset charset = null;
        for (String chr : charSets) {
            chr = chr.trim();

            // Empty pieces come from stray or trailing commas, e.g. "utf-8,,".
            if (chr.isEmpty()) {
                continue;
            } else if ("*".equals(chr)) {
                charset = defaultCharset;
                break;
            }

            try {
                charset = Charset.forName(chr);
                break;
            } catch (IllegalCharsetNameException ex) {
            } catch (UnsupportedCharsetException ex) {
            }
        }

        // Until setDefaultCharset is called, defaultCharset is UTF-8.
        return charset == null ? defaultCharset : charset;
    }
}
