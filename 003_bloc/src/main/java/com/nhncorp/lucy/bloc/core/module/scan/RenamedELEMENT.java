/*
 * Wraps an existing ELEMENT annotation so it reports a different name, while every other member,
 * annotationType included, delegates to the wrapped one. Code that reads ELEMENT values can
 * therefore receive the same settings under a new element name.
 */
package com.nhncorp.lucy.bloc.core.module.scan;

import com.nhncorp.lucy.bloc.annotation.BRANCH;
import com.nhncorp.lucy.bloc.annotation.ELEMENT;
import com.nhncorp.lucy.bloc.annotation.Validation;

import java.lang.annotation.Annotation;

public class RenamedELEMENT implements ELEMENT {

    /**
     * Returned by name() in place of src.name().
     */
    private final String name;

    private final ELEMENT src;

    public RenamedELEMENT(String name, ELEMENT element) {
        this.name = name;
        this.src = element;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return src.annotationType();
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public BRANCH branch() {
        return src.branch();
    }

    @Override
    public Class<?> type() {
        return src.type();
    }

    @Override
    public Class<?> subtype() {
        return src.subtype();
    }

    @Override
    public String description() {
        return src.description();
    }

    @Override
    public String reserve() {
        return src.reserve();
    }

    @Override
    public String booleanTrue() {
        return src.booleanTrue();
    }

    @Override
    public boolean required() {
        return src.required();
    }

    @Override
    public String[] expected() {
        return src.expected();
    }

    @Override
    public String[] patterns() {
        return src.patterns();
    }

    @Override
    public String[] ranges() {
        return src.ranges();
    }

    @Override
    public Validation[] validations() {
        return src.validations();
    }

    @Override
    public String toString() {
        // Shows both the new name and the wrapped annotation's text.
        return "RenamedELEMENT [name=" + name + ", src=" + src + "]";
    }

}
