package com.nhncorp.lucy.bloc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 영속성 영속레이어를 통해서 관리되어지는 객체를 참조할지 여부를 결정<br/>
 * 
 * @deprecated 옵션 현재 사용되지 않음
 * 
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Deprecated
public @interface Persistency {

    /**
     * 영속관리 객체 여부.<br/>
     * 
     * @return 영속 객체여부
     */
    boolean persistent() default false;

    /**
     * 인터럽션
     * 
     * @return 영속된 메소드 응답 대기시간.
     */
    long interval() default 2 * 10000;

    /**
     * retry
     * 
     * @return 재시도 회수
     */
    int retry() default 1;

}
