package com.nhncorp.lucy.bloc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 필드에 지정하는 딕션너리. 필드의 명세를 지정형태.
 * 
 * 
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FIELD {

    /**
     * 클래스 필드의 각 Element 정보 배열.
     * 
     * @return 필드의 각 객체들
     */
    @Deprecated
    ELEMENT[] elements() default {};

    /**
     * 클래스 필드의 각 Element 정보 배열.
     * 
     * @return 필드의 각 객체들
     */
    ELEMENT[] value() default {};

    /**
     * 객체에 대한 설명을 넣는다.
     * 
     * @return 설명
     */
    String description() default "";
}
