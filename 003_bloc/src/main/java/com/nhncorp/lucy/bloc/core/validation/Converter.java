/*
 * Pairs a one-way conversion from T to U with both types' Class objects, so DefaultConverters can
 * select converters by type at run time.
 */
package com.nhncorp.lucy.bloc.core.validation;

public abstract class Converter<T, U> {

    private final Class<T> from;
    private final Class<U> to;

    public Converter(Class<T> from, Class<U> to) {
        this.from = from;
        this.to = to;
    }

    public abstract U convert(T from);

    public Class<T> getFrom() {
        return from;
    }

    public Class<U> getTo() {
        return to;
    }

}
