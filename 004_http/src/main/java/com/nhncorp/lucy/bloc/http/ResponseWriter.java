/*
 * Answers one request: the handler sets path and charset before writeResult, or calls writeError
 * with a status.
 */
package com.nhncorp.lucy.bloc.http;

import com.nhncorp.lucy.bloc.core.processor.BlocResult;

import java.nio.charset.Charset;

public interface ResponseWriter {
    void setPath(String path);
    void setDefaultCharset(Charset charset);
    void writeError(int statusCode, Throwable cause);
    void writeResult(BlocResult result);
}
