/*
 * Contract for writing one property value into a model object and exposing the method used.
 */
package com.nhncorp.lucy.bloc.core.schema;

import java.lang.reflect.Method;

public interface Setter {
    public void set(Object model, Object value);

    public Method getMethod();
}
