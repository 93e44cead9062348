package com.nhncorp.lucy.bloc.annotation;

import com.nhncorp.lucy.bloc.Interceptor;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 메소드가 호출될 때 전, 또는 메소드가 종료될 때 후에 수행될 필터(인터셉터).
 * 
 * 
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Filter {
    /**
     * 인터셉터를 구현한 클래스의 타입
     * 
     * @return type 클래스타입
     */
    Class<? extends Interceptor> type();
}
