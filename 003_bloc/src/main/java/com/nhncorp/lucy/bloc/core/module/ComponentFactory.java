package com.nhncorp.lucy.bloc.core.module;

import com.nhncorp.lucy.bloc.ObjectFactory;

public interface ComponentFactory extends ObjectFactory {

    /**
     * Supplies the instance that serves calls to the given resource.
     */
    Object getResource(ResourceInfo resourceInfo);
    
    /**
     * Creates an object of the given class name.
     */
    Object getObject(String className);

}
