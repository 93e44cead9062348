package com.nhncorp.lucy.bloc;

/**
 * 비니스 객체용 인터셉터 최종 구현은 반드시 이 인터페이스를 구현하여야함.<br/>
 * <p/>
 * 
 * 비지니스 객체의 각 메소드에 AOP의 어드바이스를 적용하는 목적으로 사용된다.<br/>
 * 인터셉터가 비즈니스 메소드의 앞에서 수행될 경우에는 서비스인보케이션을<br/>
 * 이용하여 파라미터를 태핑하여 객체를 조작할 수 있고,<br/>
 * 뒤에서 수행하는 경우는 인보케이션을 이용하여 리턴값을 변형할 수 있다.<bt/>
 * 
 */
public interface Interceptor {
    /**
     * 빈 메소드 인보케이션중에 실행된다.
     * 
     * @param invocation
     *            메소드 시그너처 등
     * @return 변형된 파라미터
     * @throws Exception
     */
    Object[] intercept(final ServiceInvocation invocation) throws Exception;
}
