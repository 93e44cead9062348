package com.nhncorp.lucy.bloc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 파라미터의 위치를 지정할 수 있다. 메소드 단위의 파라미터 목록을 한번에 지정하거나, 파라미터에 네임스페이스와 이름을 따로 지정할 수 있다.<br/>
 * 키는 타입별로 다르게 지정되며, 템플릿(다른지역)의 키를 참조할 수 있다.<br/>
 * 파라미터에 url의 쿼리스트링과 같이 한번에 키를 지정할 수 없다.
 * location={a:1,b:2,c:{ca:1,cb:1}} InternalURL 처럼 key쌍이 참조되고,
 * location {a:1} params{a:2,b:1} InternalObject 처럼 한번에 location을 지정할 수 있다.
 * 
 * 
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface INTRINSIC {

    /**
     * 구조 bean이 저장될 위치<br/>
     * Converter에서 반환되는 Object를 열어서 Element를 키와 순서별로 저장하기 위한 것.<br/>
     * Logger에서는 Location에서 참조되는 값을 역순으로 정리한다.
     * 
     * @return 표현 및 저장될 위치
     */
    String location();

    /**
     * 메소드의 간략한 설명.<br/>
     * 화면표시를 위해 사용한다.
     * 
     * @return 설명
     */
    String description() default "";

    /**
     * 하나의 object를 구조체로 할 경우 템플릿류는 LinkedInternalObject와 동일한 개념으로 처리한다.
     * 변수 정의를 위한 Element 배열.
     * 
     * @return 변수 정의를 위한 Element 배열.
     */
    ELEMENT[] Elements() default {};

}
