/*
 * Turns each complete HTTP request into a processor call and writes the answer. A writer is made
 * per request before anything else, so every path ends in one written response, including a bad
 * URI. The URI is parsed, a RequestFacade extracts the parameters, and the processor's BlocResult
 * goes to the writer. A bad URI gets INVALID_CALL's status, a parameter error keeps its own result
 * code, and any other failure becomes NOT_DEFINED.
 */
package com.nhncorp.lucy.bloc.http;

import com.nhncorp.lucy.bloc.core.processor.BlocResult;
import com.nhncorp.lucy.bloc.core.processor.InvalidParameterException;
import com.nhncorp.lucy.bloc.core.processor.RequestProcessor;
import com.nhncorp.lucy.bloc.core.processor.ResultCode;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sharable, so one instance serves every channel; it keeps no per-request state in fields.
 */
@ChannelHandler.Sharable
public class NettyInboundHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
    private Logger logger = LoggerFactory.getLogger(getClass());

    private final RequestProcessor processor;
    private final ResponseWriterFactory responseWriterFactory;
    private final Charset uriEncoding;


    public NettyInboundHandler(HttpConfiguration config, RequestProcessor processor, ResponseWriterFactory responseWriterFactory) {
        this.processor = processor;
        this.responseWriterFactory = responseWriterFactory;
        this.uriEncoding = Charset.forName(config.getUriEncoding());
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest msg) throws Exception {
        // Created before the URI is parsed, so the URI error path below also has a writer.
        ResponseWriter responseWriter = responseWriterFactory.getWriter(ctx, msg);

        URI uri;
        try {
            uri = new URI(msg.getUri());
        } catch (URISyntaxException e) {
            logger.info("Fail to parse uri: " + msg.getUri(), e);

            // Writes 402, INVALID_CALL's status, directly and without building a BlocResult.
            responseWriter.writeError(HttpResultCode.INVALID_CALL.getHttpResultCode(), e);
            return;
        }

        try {
            RequestFacade facade = new RequestFacade(ctx, msg, uri);
            // Set before parameter extraction, so a later parameter or processing failure is still
            // written with this path and charset.
            responseWriter.setPath(facade.getPath());
            responseWriter.setDefaultCharset(facade.getCharset());

            Object[] params = facade.extractParams(uriEncoding);

            BlocHttpRequest req = new BlocHttpRequest(facade, params);
            BlocResult result = processor.process(req);
            responseWriter.writeResult(result);
        } catch (InvalidParameterException e) {
            logger.info("Fail to parse params", e);

            // Keeps the exception's own result code, so HttpResultCode chooses the status from it.
            BlocResult result = BlocResult.ofFail(e.getResultCode(), e);
            responseWriter.writeResult(result);
        } catch (Exception e) {
            logger.info("Fail to process request", e);

            BlocResult result = BlocResult.ofFail(ResultCode.NOT_DEFINED, e);
            responseWriter.writeResult(result);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.info("Exception from a netty channel handler pipeline", cause);
        // Closes the connection without writing any response.
        ctx.close();
    }

}
