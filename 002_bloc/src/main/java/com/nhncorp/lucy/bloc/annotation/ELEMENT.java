package com.nhncorp.lucy.bloc.annotation;

import com.nhncorp.lucy.bloc.Constants;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 변수 정의를 위한 구조 bean을 위한 어노테이션.
 * 
 * 
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ELEMENT {

    /**
     * Element 객체의 이름을 리턴한다.
     * 
     * @return name 변수명
     */
    String name() default "";

    /**
     * 기본타입 여부를 리턴한다.
     * 
     * @return branch 중첩여부
     */
    @Deprecated
    BRANCH branch() default BRANCH.NONE;

    /**
     * 표현하려는 타입
     * 
     * @return 타입을 표현
     */
    Class type() default Constants.NotSpecified.class;

    /**
     * 서브타입
     * 
     * @return 서브타입이 필요한 경우(배열류)
     */
    Class subtype() default Constants.NotSpecified.class;

    /**
     * JPE 문서에 객체에 대해서 인간이 이해할 수 있는 용어로 설명을 리턴한다.<br/>
     * JPE 스펙 생산시만 사용한다.
     * 
     * @return 설명
     */
    String description() default "";

    /**
     * 예약필드
     * 
     * @return 예약 필드값. 컨버터에서로 트리밍하기 위하여 사용.
     */
    String reserve() default "";

    /**
     * boolean 타입시에 사용가능한 값
     * 
     * @return booleanTrue default는 false/true
     */
    String booleanTrue() default "";

    /**
     * 필수여부를 리턴한다.
     * 
     * @return required 지정된Element가 객체에 기본적으로 필수 요소인지 여부
     */
    boolean required() default false;

    /**
     * 매개변수가 가질 수 있는 값 목록.
     * 
     * @return 객체가 가질 수 있는 값의 목록 SimpleExpectedValidator 에서 사용하는 기능
     */
    String[] expected() default {};

    /**
     * 매개변수로 받을 수 있는 값의 형식.<br/>
     * 객체가 가질 수 있는 값의 범위가 가질 수 있는 값의 범위.<br/>
     * 
     * @return 범위, 목록될 수 있음 SimpleRangeValidator 에서 사용되는 정규식 표현
     */
    String[] ranges() default {};

    /**
     * 매개변수가 가질 수 있는 값들
     * 
     * @return 객체가 가질 수 있는 패턴 JPE 스펙 생산시에만 사용한다.
     */
    String[] patterns() default {};

    /**
     * 매개변수로 받을 수 있는 값들을 지정. (중복시 어노테이션을 중복하면 된다)
     * 
     * @return 객체의 값에 대한 검사 JPE 스펙 생산시에만 사용한다.
     */
    Validation[] validations() default {};

}
