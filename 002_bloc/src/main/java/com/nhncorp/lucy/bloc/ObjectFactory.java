package com.nhncorp.lucy.bloc;

/**
 * 비즈니스 객체를 조회하고 생성하여 주는 팩토리.<br/>
 * 
 * 서버 시작시 initialize를 호출하여 초기화한다.<br/>
 * 서버 시작시 클래스로드를 복수로 받아들일 경우,<br/>
 * 같은 클래스로드를 넘겨주도록 한다.<br/>
 * 서브클래스로드를 받을 경우도, 파라미터로 넘어온 클래스로드를<br/>
 * 이용하도록 한다.<br/>
 * 
 */
public interface ObjectFactory {
    /**
     * 서버 시작시 클래스로드를 넘겨받는다.<br/>
     * 서버가 여러개를 지원할 경우, 첫번째 넘겨받은 클래스로드를 이용한다.
     * 
     * @param classLoader
     *            클래스로더
     * @throws Exception
     */
    void initialize(final ClassLoader classLoader) throws Exception;

    /**
     * 메소드 실행시에 검색된 클래스로딩을 이용하여 객체인스턴스를 반환한다.
     * 
     * @param namespace
     *            네임스페이스(url)
     * @param name
     *            객체명(클래스명)
     * @return 파라미터로 지정된 이름의 클래스를 로딩하여 새로운 인스턴스 반환
     * @throws Exception
     */
    Object getObject(String namespace, String name, boolean singleton)
            throws Exception;
}
