package com.nhncorp.lucy.bloc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 반환하는 정보를 지정형태. 메소드의 결과 타입에 대한 정의.
 * 
 * 
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Result {
    /**
     * 결과 별명. (가능하면 메시지 표시 목적 등에 이용)..
     * 
     * @return description 설명
     */
    String description() default "";

    /**
     * Result 객체 배열.
     * 
     * @return 반환 Element 객체
     */
    ELEMENT[] value() default {};

    /**
     * Result 객체 배열.
     * 
     * @return 반환 Element 객체
     */
    @Deprecated
    ELEMENT[] Elements() default {};

}
