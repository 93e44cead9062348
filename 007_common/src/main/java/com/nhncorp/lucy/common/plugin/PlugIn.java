package com.nhncorp.lucy.common.plugin;

import org.w3c.dom.Node;

/**
 * The loader calls build only when a configuration root exists, then init. Destroy runs in reverse
 * load order.
 */
public interface PlugIn {

	/**
	 * 설정 노드에서 플러그인에서 사용할 값을 읽어 설정한다.
	 * 
	 * @throws PlugInException
	 */
	boolean build(Node root) throws PlugInException;

	/**
	 * 컨텍스트에서 딱 한번 초기화할 업무로직을 구현한다. 생성을 위한 파라미터는 플러그인 설정에 정의된 것을 사용한다.
	 * 
	 * @throws PlugInException
	 */
	void init() throws PlugInException;

	/**
	 * 자원 해제한다. 예외 발생시 처리가 되지 않을 수 있다.
	 * 
	 * @throws PlugInException
	 */
	void destroy() throws PlugInException;
}
