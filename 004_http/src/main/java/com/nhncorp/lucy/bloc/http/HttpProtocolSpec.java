/*
 * A single shared spec, reached through INSTANCE, that accepts every class, passes objects through
 * unchanged and offers no converter.
 */
package com.nhncorp.lucy.bloc.http;

import com.nhncorp.lucy.bloc.core.protocol.ProtocolSpec;
import com.nhncorp.lucy.bloc.core.validation.Converter;

/**
 * This spec treat everything acceptable.
 * 
 * 
 */
public class HttpProtocolSpec implements ProtocolSpec {

    public static final HttpProtocolSpec INSTANCE = new HttpProtocolSpec();

    private HttpProtocolSpec() {
    }

    @Override
    public boolean isAcceptable(Class<?> cls) {
        return true;
    }

    @Override
    public Object toAcceptableType(Object obj) {
        return obj;
    }

    @Override
    public <T, U> Converter<T, U> getConverter(Class<T> source, Class<U> target) {
        // Null for every source and target pair.
        return null;
    }
}
