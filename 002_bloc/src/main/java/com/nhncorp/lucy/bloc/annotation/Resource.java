package com.nhncorp.lucy.bloc.annotation;

import com.nhncorp.lucy.bloc.Constants;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 서비스를 만드는 리소스에 대한 설명.<br/>
 * 리소스 = 비즈니스 객체 = 클래스명.<br/>
 * 어트리뷰트에 지정속성을 부여하여, 객체를 외부에 공개하거나,<br/>
 * 하나의 인스턴스로 사용할 것인지를 결정한다.<br/>
 * 
 * 
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Resource {

    /**
     * Service Name, default는 클래스명
     * 
     * @return 서비스명
     */
    String name() default Constants.REPLACE_CLASS_NAME;

    /**
     * Service 표시
     * 
     * @return 설명
     */
    String description() default "";

    /**
     * 서비스를 퍼블리싱할지 여부를 결정한다.
     * 
     * @return boolean
     */
    boolean publish() default true;

    /**
     * singleton 사용여부 boolean
     * 
     * @return 싱글톤 여부
     */
    boolean singleton() default true;
}
