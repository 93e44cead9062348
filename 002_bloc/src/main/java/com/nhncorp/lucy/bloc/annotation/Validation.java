package com.nhncorp.lucy.bloc.annotation;

import com.nhncorp.lucy.bloc.Validator;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 입력 객체에 대한 검증 정보.<br/>
 * 
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Validation {

    /**
     * Validator를구현한 객체
     * 
     * @return Validator 인터페이스를 구현한 타입
     */
    Class<? extends Validator> type();

    /**
     * 파라미터. (String 헛갈리면 안되므로 문자열로 처리)
     * 
     * @return 정의된 variable을 스트링으로 특정 객체를 정의한다. 일반적으로 범위나 정규식 표현
     */
    String[] params() default {};
}
