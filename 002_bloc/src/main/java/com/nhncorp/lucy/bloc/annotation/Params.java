package com.nhncorp.lucy.bloc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 변수 입력을 위한 구조 bean을 위한 어노테이션.
 * 
 * 
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Params {

    /**
     * 변수 정의를 위한 Element 배열.
     * 
     * @return 변수 정의를 위한 Element 배열
     */
    ELEMENT[] value() default {};

    /**
     * 변수 정의를 위한 Element 배열.
     * 
     * @return 변수 정의를 위한 Element 배열
     */
    @Deprecated
    ELEMENT[] Elements() default {};

}
