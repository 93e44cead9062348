package com.nhncorp.lucy.net.call;

/**
 * A Reply that carries an error instead of a value. The code identifies the error, while the
 * message is for people and may vary.
 */
public interface Fault extends Reply {

	/**
	 * 이 에러의 코드를 리턴한다. 이 코드는 에러를 구별짓기 위한 구분자로 사용된다. 즉, 같은 에러에 대하여
	 * 항상 같은 코드가 사용되어야 한다. null 이 아니며, 비어있지 않으며 한다. 어떤 문자열도 사용될 수 있다.
	 *
	 * @return 이 에러의 코드. 항상 null 이 아니며, 비어있지 않다.
	 */
	String getCode();

	/**
	 * 사람이 읽을 수 있는 형태의 메시지를 리턴한다. 1:1 로 getCode() 에 대응되지는 않으며, 에러 코드가 같더라도
	 * 에러를 발생시키는 컨텍스트에 따라 다른 값이 리턴될 수 있다. 가능한 한 이 메시지가 정확하게 에러를 기술하고
	 * 있어야하지만 그것이 반드시 강제되지는 않는다. null 이 아니며, 비어있지 않으며 한다.
	 *
	 * @return 사람이 읽을 수 있는 형태의 메시지. 항상 null 이 아니며 비어있지 않다.
	 */
	String getMessage();

    /**
     * 이 에러의 상세 내역을 리턴한다. 이 에러의 상세 내역을 이 object가 제공될 때까지 진행되었던 배치작업 또는 상태에 대한 정보를 제공하며
     * 무엇이든 될수 있다.
     *
     * @return 이 에러의 상세 , null 이 될수 있다.
     */
    Object getDetail();
}
