package com.nhncorp.lucy.net.call;

import java.io.Serializable;
import java.util.List;

/**
 * A remote call made of a target object name, an optional method name and a parameter list.
 * Getters only report these parts; validate() is where they are judged well formed.
 */
public interface Call extends Serializable {

	/**
	 * 이 콜의 대상 오브젝트 명을 리턴한다. 유효하지 않은 이름에 대하여 구체적인 유효성 검사 규칙은
	 * 정의하지 않는다.
	 *
	 * @return 오브젝트 명. null 이 아니다.
	 * @see #validate()
	 */
	String getObjectName();

	
    /**
     * <pre>
     * 이 콜의 대상 메서드 명을 리턴한다. 유효하지 않은 이름에 대하여 구체적인 유효성 검사 규칙은 
     * 정의하지 않는다. 메서드 명이 null 일 경우는 서비스자체를 호출하는 경우이다.
     * 
     * ex) 
     * com.nhncorp.ProductService.getProductList 멱 having objName = com.nhncorp.ProductService, methodName = getProductList
     * com.nhncorp.ProductService 멱 단순히 docbroker 경유로 구현체를 찾아서 파라미터에 대응되는 메서드를 찾아서 처리하는 경우 objName = com.nhncorp.ProductService	
     * docbroker.getCluster 멱 최소한의 접속을 위해 선행적으로 제공되어야 할 build-in proxy service.
     * </pre>
     * 
	 * @return 메서드 명
     * @see #validate()
	 */
	String getMethodName();

	/**
	 * 불변의 파라미터 목록을 리턴한다.
	 *
	 * @return 파라미터 목록. null 이 아니다.
	 */
	List<Object> getParameters();

	/**
	 * 객체 명, 메서드 명, 파라미터 목록 등이 정상적인지 검사한다. 어떤 요소가 비정상적인지만을 판정하며, 객체가
	 * 정상적으로 생성될 수 있으므로 메서드가 예외없이 종료된다 하더라도 언제든지 getX() 메서드로 객체 정보를 얻어와 직접 검사할 수 있다.
	 * 
	 * @throws IllegalStateException 객체, 메서드 명이 유효한 형식이 아닐 경우
	 */
	void validate();

}
