/*
 * Supplies a @Resource annotation instance in code with fixed values: a "${CLASS_NAME}"
 * placeholder name, an empty description, and both publish and singleton set.
 */
package com.nhncorp.lucy.bloc.core.module.scan;

import com.nhncorp.lucy.bloc.annotation.Resource;

import java.lang.annotation.Annotation;

public class MockResource implements Resource {
    public Class<? extends Annotation> annotationType() {
        return Resource.class;
    }
    
    @Override
    public String name() {
        return "${CLASS_NAME}";
    }
    
    public String description() {
        return "";
    }
    
    public boolean publish() {
        return true; 
    }

    public boolean singleton() {
        return true; 
    }
}
