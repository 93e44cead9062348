package com.nhncorp.lucy.bloc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 영속레이어의 사용 여부 및 사용 여부.<br/>
 * 
 * @deprecated 옵션 현재 사용되지 않음
 * 
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Deprecated
public @interface Transaction {
    /**
     * 데이터의 트랜젝션이 필요한 메소드를 정의한다.<br/>
     * 
     * @return 트랜젝션 여부
     */
    boolean batch() default false;
}
