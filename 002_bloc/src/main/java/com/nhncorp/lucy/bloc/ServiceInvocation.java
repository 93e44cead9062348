package com.nhncorp.lucy.bloc;

import java.lang.reflect.Method;

/**
 * 메소드의 인보케이션 시그너처<br/>
 * 
 */
public interface ServiceInvocation {

    /**
     * Interceptors receive this in intercept: before the business method they can change the
     * parameters, and after it the array from invoke carries the altered return value.
     */
    Object getTarget();

    /**
     * 네임스페이스(url)를 반환한다.
     * 
     * @return namespace
     */
    String getNamespace();

    /**
     * 서비스명(클래스명)을 반환한다.
     * 
     * @return name
     */
    String getName();

    /**
     * 리소스명(url#name)을 반환한다.
     * 
     * @return resourceName
     */
    String getResourceName();

    /**
     * 메소드명을 반환한다.
     * 
     * @return methodName
     */
    String getMethodName();

    /**
     * 메소드를 반환한다.
     * 
     * @return method
     */
    Method getMethod();

    /**
     * 메소드를 인보크한다.
     * 
     * @return 변경된 반환값
     * @throws Exception
     */
    Object[] invoke() throws Exception;

    /**
     * 파라미터명을 통하여 파라미터 객체를 반환한다.
     * 
     * @param name
     *            파라미터명
     * @return 지정한 파라미터 객체
     */
    Object getParameter(String name);
    
    /**
     * 파라미터를 반환한다.
     * 
     * @return 파라미터 객체들
     */
    Object[] getParameters();    
    
    /**
     * WebAPI 인 경우 가공 전의 Parameter 를 반환한다.
     * 일반적으로는 getParameters 와 동일하다.
     * 
     * @return 가공 전의 파라미터 객체들
     */
    Object[] getOriginalParameters();
}
