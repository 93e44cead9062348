/*
 * Builds the NpcTimeoutException for a call that got no reply in time. The start time is taken
 * when the handler is constructed, so the reported RTT runs from construction until
 * makeTimeoutMessage runs. The message names the remote address, the call's object, method and
 * parameters, and the transaction id.
 */
package com.nhncorp.lucy.npc.connector.lightweight;

import com.nhncorp.lucy.net.call.Call;
import com.nhncorp.lucy.net.invoker.timeout.TimeoutHandler;
import com.nhncorp.lucy.npc.NpcTimeoutException;

import java.net.InetSocketAddress;

public class LightWeightTimeoutHandler implements TimeoutHandler {
    
    /**
     * Set by the field initializer at construction, so the handler should be created when the
     * message is sent.
     */
    private final long whenMessageSent = System.currentTimeMillis();
    private final InetSocketAddress remoteAddress;
    private final Call call;
    private final int transactionId;
    
    public LightWeightTimeoutHandler(InetSocketAddress remoteAddress, Call call, int transactionId) {
        this.remoteAddress = remoteAddress;
        this.call = call;
        this.transactionId = transactionId;
    }

    public Exception timeout() {
        return new NpcTimeoutException(makeTimeoutMessage());
    }
    
    public String makeTimeoutMessage() {
        StringBuilder timeoutMessage = new StringBuilder();
        timeoutMessage.append("NpcTimeout ");
        timeoutMessage.append(" dest:").append(remoteAddress).append(' ');
        timeoutMessage.append("(call : ").append(call.getObjectName()).append('/');
        timeoutMessage.append(call.getMethodName()).append('?').append(call.getParameters()).append(')');
        timeoutMessage.append(" trasaction id:").append(transactionId).append(' ');   
        // Round trip time is needed.
        long rountTripTime = System.currentTimeMillis() - whenMessageSent; 
        // For example, a handler constructed 3000 ms before this runs reports " RTT:3000ms".
        timeoutMessage.append(" RTT:").append(rountTripTime).append("ms");
        return timeoutMessage.toString();
    }
}
