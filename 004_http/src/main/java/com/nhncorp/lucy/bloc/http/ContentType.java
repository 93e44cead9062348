package com.nhncorp.lucy.bloc.http;

import java.nio.charset.Charset;

/**
 * A media type without parameters, such as "application/json", and the charset of the content.
 */
public class ContentType {
    private final String type;
    private final Charset charset;

    public ContentType(String type, Charset charset) {
        this.type = type;
        this.charset = charset;
    }

    public String getType() {
        return type;
    }

    public Charset getCharset() {
        return charset;
    }
}
