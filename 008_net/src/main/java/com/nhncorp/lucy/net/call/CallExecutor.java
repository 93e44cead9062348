package com.nhncorp.lucy.net.call;

import com.nhncorp.lucy.net.service.ServiceRegistry;

/**
 * Call 객체를 받아 invoke를 한다.
 */
public interface CallExecutor {

	/**
	 * Runs the call using the given registry and hands back its outcome as a Reply.
	 */
	Reply execute(ServiceRegistry serviceRegistry, Call call);

}
