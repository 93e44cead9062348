/*
 * Runs a module inside an in-process TestContainer and calls its procedures directly through the
 * container's request processor. Each constructor builds and starts the container, then caches its
 * processor, so invoke is usable right after construction. invoke wraps a call in a TestRequest
 * with a RequestTrace, finds the invoker by the request path and unwraps the BlocResult. shutdown
 * stops the container and should follow the last invoke.
 */
package com.nhncorp.lucy.bloc.mock;

import com.nhncorp.lucy.bloc.ObjectFactory;
import com.nhncorp.lucy.bloc.core.conf.Configuration;
import com.nhncorp.lucy.bloc.core.monitor.RequestTrace;
import com.nhncorp.lucy.bloc.core.processor.BlocResult;
import com.nhncorp.lucy.bloc.core.processor.ContainerRequestProcessor;
import com.nhncorp.lucy.bloc.core.test.TestContainer;
import com.nhncorp.lucy.bloc.core.test.TestRequest;

@Deprecated
public class ServiceContainerMock {

	private TestContainer testBootstrap;
	private ContainerRequestProcessor processor;
	
	@Deprecated
	public ServiceContainerMock(String moduleName) throws Exception {
		testBootstrap = TestContainer.of(moduleName, "");
		testBootstrap.start();
		processor = testBootstrap.getProcessor();
	}

	@Deprecated
	public ServiceContainerMock(String moduleName, Configuration conf) throws Exception {
		testBootstrap = TestContainer.of(moduleName, "", conf);
		testBootstrap.start();
		processor = testBootstrap.getProcessor();
	}


	public ServiceContainerMock(String moduleName, long startedWaitTime) throws Exception {
		testBootstrap = TestContainer.of(moduleName, "", new Configuration());
		testBootstrap.start();
		processor = testBootstrap.getProcessor();
	}

	public void shutdown() {
		testBootstrap.stop();
	}

	/**
	 * A successful call returns a one-element array holding the return value, even when that value
	 * is null. A failure is thrown as a plain Exception built from the result's fail cause.
	 */
	public Object[] invoke(String moduleName, String resourceName, String procedureName, Object ... params) throws Exception {
		TestRequest request = new TestRequest(moduleName, resourceName, procedureName, params);
		RequestTrace trace = new RequestTrace(null, 0, request);
		BlocResult result = processor.getInvoker(request.getPath()).invoke(request, trace);
		if (result.isSuccess()) {
			Object[] objs = new Object[1];
			objs[0] = result.getReturnValue();
			return objs;
		} else {
			throw new Exception(result.getFailCause());
		}
	}
	
	public ObjectFactory getObjectFactory(String moduleName) {
		return null;
	}
}
