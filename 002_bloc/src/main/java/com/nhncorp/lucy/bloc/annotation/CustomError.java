package com.nhncorp.lucy.bloc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 클라이언트에게 사용자 단의 예외처리시에 사용하는 capture Exception 처리.<br/>
 * 컨버터를 실행하면서 발생한 에러를Recoverable 처리여부를 체크한다.<br/>
 * 
 * 
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomError {
    /**
     * 에러시에 사용자가 정의한 에러 코드
     * 
     * @return 기본값은 -1
     */
    int value() default -1;
}
