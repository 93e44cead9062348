/*
 * Stands in for an @ELEMENT annotation created in code, carrying only a name and an optional type,
 * while every other attribute returns its unset value. With these values
 * ElementAnnotations.updateMetadata adds nothing, and updateByElement lets its type differ from a
 * model record's type.
 */
package com.nhncorp.lucy.bloc.core.module.scan;

import com.nhncorp.lucy.bloc.Constants;
import com.nhncorp.lucy.bloc.annotation.BRANCH;
import com.nhncorp.lucy.bloc.annotation.ELEMENT;
import com.nhncorp.lucy.bloc.annotation.Validation;

import java.lang.annotation.Annotation;

public class MockELEMENT implements ELEMENT {
    private String name; 
    /**
     * Stays the not-specified marker under the no-argument constructor, which also leaves name
     * null.
     */
    private Class<?> type = Constants.NotSpecified.class;
    
    public MockELEMENT(String name, Class<?> type) {
        this.name = name;
        this.type = type;
    }

    public MockELEMENT() { }

    public Class<? extends Annotation> annotationType() {
        return (ELEMENT.class);
    }

    public String name() {
        return name;
    }

    public BRANCH branch() {
        return BRANCH.NONE;
    }

    public Class<?> type() {
        return type;
    }

    @Override
    public Class<?> subtype() {
        return Constants.NotSpecified.class;
    }

    public String description() {
        return "";
    }

    public String reserve() {
        return "";
    }

    public String booleanTrue() {
        return "";
    }

    public boolean required() {
        return false;
    }

    public String[] expected() {
        return new String[0];
    }

    public String[] patterns() {
        return new String[0];
    }

    public String[] ranges() {
        return new String[0];
    }

    public Validation[] validations() {
        return new Validation[0];
    }
}
