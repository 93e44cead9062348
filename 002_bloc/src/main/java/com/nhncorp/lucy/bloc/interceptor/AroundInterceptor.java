/*
 * Runs subclass hooks around a service invocation: before() first, then invoke(), then after()
 * with the returned array, which intercept returns unchanged.
 */
package com.nhncorp.lucy.bloc.interceptor;

import com.nhncorp.lucy.bloc.Interceptor;
import com.nhncorp.lucy.bloc.ServiceInvocation;

public abstract class AroundInterceptor implements Interceptor {

	

	@Override
	public Object[] intercept(ServiceInvocation invocation) throws Exception {
		Object[] result = null;
		// An exception here or from invoke() skips after().
		before(invocation);
		result = invocation.invoke();
		after(invocation, result);
		return result;
	}
	
	public abstract void before(ServiceInvocation invocation) throws Exception;
	
	public abstract void after(ServiceInvocation invocation, Object... result) throws Exception;

}
