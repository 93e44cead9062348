package com.nhncorp.lucy.bloc;

/**
 * 변수유효성 처리 인터페이스로서, 파라미터를 체크한다.
 * 
 */
public interface Validator {

    /**
     * validator의 변수 초기화를 수행한다.
     * 
     * @param params
     *            변수
     * @throws Exception
     */
    void init(String... params) throws Exception;

    /**
     * 파라미터에 대하여 유효성을 검사한다.
     * 
     * @param param
     *            파라미터
     * @return 유효여부
     * @throws Exception
     */
    boolean validate(final Object param) throws Exception;

    /**
     * jpe 스펙문서에 사용될 xml 문자열을 만들어 리턴한다.
     * 
     * @return xml로 변환한 문자열
     */
    String toXML();

}
