package com.nhncorp.lucy.bloc.http;

import com.google.common.base.Throwables;
import com.nhncorp.lucy.bloc.core.processor.BlocResult;
import com.nhncorp.lucy.bloc.core.util.FaultFactory;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpRequest;

/**
 * Makes a new writer per request. isStackTraceOn is passed to FaultFactory for failed results.
 */
public class NormalResponseWriterFactory implements ResponseWriterFactory {
    private final boolean isStackTraceOn;

    public NormalResponseWriterFactory(boolean isStackTraceOn) {
        this.isStackTraceOn = isStackTraceOn;

    }

    @Override
    public ResponseWriter getWriter(ChannelHandlerContext ctx, HttpRequest req) {
        return new NormalResponseWriter(ctx, req);
    }

    public class NormalResponseWriter extends AbstractResponseWriter {
        private NormalResponseWriter(ChannelHandlerContext ctx, HttpRequest req) {
            super(ctx, req);
        }

        @Override
        public void writeError(final int statusCode, final Throwable cause) {
            // errorText is sent as plain text, and the connection is not kept alive.
            send(statusCode, errorText(cause), PLAIN_TEXT, false);
        }

        /**
         * The full stack trace only when isStackTraceOn is set, else the cause's type and message.
         */
        @Override
        protected String errorText(Throwable cause) {
            return isStackTraceOn ? Throwables.getStackTraceAsString(cause) : super.errorText(cause);
        }

        @Override
        public void writeResult(final BlocResult result) {
            try {
                // Status comes from HttpResultCode, so an unknown result code is sent as 500.
                int statusCode = HttpResultCode.getCode(result.getCode());
                if (result.isSuccess()) {
                    if (result.hasReturnValue()) {
                        sendJson(statusCode, result.getReturnValue(), keepAlive);
                    } else {
                        // A success with no return value sends no body and no content type.
                        send(statusCode, null, null, keepAlive);
                    }
                } else {
                    Object failData = FaultFactory.normalize(result, HttpProtocolSpec.INSTANCE, isStackTraceOn);
                    sendJson(statusCode, failData, keepAlive);
                }
            } catch (Exception e) {
                // A failure while building or sending the response falls back to the plain-text
                // error from writeError.
                writeError(HttpResultCode.NOT_DEFINED.getHttpResultCode(), e);
            }
        }
    }

}
