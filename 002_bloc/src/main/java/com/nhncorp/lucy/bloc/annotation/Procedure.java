package com.nhncorp.lucy.bloc.annotation;

import com.nhncorp.lucy.bloc.Constants;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 비즈니스 객체의 메소드를 지정.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Procedure {
    /**
     * procedure에 대한 별명.
     * 
     * @return 정의되지 않을경우 메소드명을 사용.
     */
    String name() default Constants.REPLACE_METHOD_NAME;

    /**
     * procedure에 대한 설명.
     * 
     * @return description 설명
     */
    String description() default "";

    /**
     * 응답 결과를 검사하는 유효성 검증.
     * 
     * @return boolean
     */
    boolean validateResult() default false;

    /**
     * 메소드 실행 전후에 수행될 필터 목록을 반환한다.
     * 
     * @return 필터 정의
     */
    Filter[] filters() default {};

    /**
     * 영속레이어를 사용할지 여부.
     * 
     * @return 영속관리 메소드 여부
     * @deprecated 사용하지 않음
     */
    @Deprecated
    Persistency persistent() default @Persistency;

    /**
     * Defaults to false, so only methods that set it explicitly turn it on. It is the only member
     * here without a description.
     */
    boolean checkState() default false;
}
