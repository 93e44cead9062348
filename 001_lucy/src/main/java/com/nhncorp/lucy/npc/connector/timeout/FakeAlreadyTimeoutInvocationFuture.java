/*
 * A DefaultInvocationFuture that still passes a reply to its parent but always reports a timeout:
 * isReadyAndSet returns false and getException builds a new NpcTimeoutException on every call.
 */
package com.nhncorp.lucy.npc.connector.timeout;

import com.nhncorp.lucy.net.invoker.DefaultInvocationFuture;
import com.nhncorp.lucy.net.invoker.timeout.TimeoutHandler;
import com.nhncorp.lucy.npc.NpcTimeoutException;

/**
 * 값이 set되더라도 항상 timeout 된 것처럼 동작하는 InvocationFuture이다.
 */
public class FakeAlreadyTimeoutInvocationFuture extends
        DefaultInvocationFuture {
    public FakeAlreadyTimeoutInvocationFuture(long timeout,
            TimeoutHandler timeoutHandler) {
        super(timeout, timeoutHandler);
    }

    /**
     * 항상 TimeoutException을 발생시키기 위에 false를 반환한다.
     */
    public boolean isReadyAndSet(Object reply) {
        // The parent still handles the reply. Its result is dropped, so callers always see false.
        super.isReadyAndSet(reply);
        return false;
    }

    public synchronized Exception getException() {
        return new NpcTimeoutException("");
    }
}
