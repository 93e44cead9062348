package com.nhncorp.lucy.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * <pre>
 * BetaFeature
 * 
 * This is an annotation that Marks the features that are currently in beta version.
 * </pre>
 * 
 * Use this on classes, methods if the feature you marked is still in beta version.
 * 
 */
//CHECKSTYLE:OFF
@Target({ ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.ANNOTATION_TYPE })
public @interface BetaFeature {
    
}
