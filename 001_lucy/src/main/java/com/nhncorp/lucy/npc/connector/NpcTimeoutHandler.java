/*
 * Builds the exception reported when an NPC request gets no reply in time. The handler is created
 * with the destination and message and records the current time. timeout() later returns an
 * NpcTimeoutException whose text names the destination, the call, the transaction id and the
 * elapsed time. The call part comes from decoding a Hessian IoBuffer payload, from reading a Call
 * payload directly, or else from the namespace alone.
 */
package com.nhncorp.lucy.npc.connector;

import com.nhncorp.lucy.hessian.HessianMessageDecoder;
import com.nhncorp.lucy.net.call.Call;
import com.nhncorp.lucy.net.invoker.timeout.TimeoutHandler;
import com.nhncorp.lucy.npc.NpcMessage;
import com.nhncorp.lucy.npc.NpcTimeoutException;

import external.org.apache.mina.common.IoBuffer;
import external.org.apache.mina.filter.codec.ProtocolDecoderException;

import java.net.InetSocketAddress;

public class NpcTimeoutHandler implements TimeoutHandler {

    /**
     * Wall-clock time at construction. The RTT is measured from this moment to the moment
     * makeTimeoutMessage runs.
     */
    private final long whenMessageSent;

    private final InetSocketAddress remoteAddress;

    private final NpcMessage message;

    public NpcTimeoutHandler(InetSocketAddress remoteAddress, NpcMessage message) {
        this.remoteAddress = remoteAddress;
        this.whenMessageSent = System.currentTimeMillis();
        this.message = message;
    }

    public Exception timeout() {
        return new NpcTimeoutException(makeTimeoutMessage());
    }

    // 타임아웃 에러 메시지 생성하는 메소드.
    public String makeTimeoutMessage() {
        StringBuilder timeoutMessage = new StringBuilder();

        timeoutMessage.append("NpcTimeout ");
        timeoutMessage.append(" dest:").append(this.remoteAddress).append(' ');

        final Object payload = message.getPayload();

        // 메시지의 Payload가 IoBuffer일 경우는 Hessian 디코딩하여 오브젝트 이름과 메소드 정보등을 얻음.
        if (payload instanceof IoBuffer) {
            HessianMessageDecoder decoder = new HessianMessageDecoder();
            try {
                // Decoding the raw bytes recovers the object name, method and parameters, giving
                // the shape (call : objectName/methodName?parameters).
                Call call = decoder.decodeCall(message.getNamespace(), (IoBuffer) payload, message
                        .getPayloadCharset());
                timeoutMessage.append("(call : ").append(call.getObjectName()).append('/').append(call.getMethodName());
                timeoutMessage.append('?').append(call.getParameters()).append(')');
            } catch (ProtocolDecoderException e) {
                // When the bytes are not a decodable Hessian call, the text falls back to the
                // namespace instead of failing the timeout report.
                appendNamespaceMessage(timeoutMessage, message);
            }
        } else if (payload instanceof Call) {
            Call call = (Call) payload;
            // A Call payload is printed with the message namespace in the object-name position.
            timeoutMessage.append("(call : ").append(message.getNamespace()).append('/').append(call.getMethodName());
            timeoutMessage.append('?').append(call.getParameters()).append(')');
        } else {
            appendNamespaceMessage(timeoutMessage, message);
        }
        appendTransactionIdMessage(timeoutMessage, message);

        appendRountTripTimeMessage(timeoutMessage);

        return timeoutMessage.toString();
    }

    private void appendNamespaceMessage(StringBuilder timeoutMessage, NpcMessage message) {
        // A null namespace appends nothing, so the text may carry no call part at all.
        if (message.getNamespace() != null) {
            timeoutMessage.append("(call : ").append(message.getNamespace()).append(')');
        }
    }

    private void appendRountTripTimeMessage(StringBuilder timeoutMessage) {
        // For example, a message sent at 1000 ms whose timeout text is built at 4000 ms gives
        // RTT:3000ms.
        final long rountTripTime = System.currentTimeMillis() - whenMessageSent;
        timeoutMessage.append(" RTT:").append(rountTripTime).append("ms");
    }

    private void appendTransactionIdMessage(StringBuilder timeoutMessage, NpcMessage message) {
        timeoutMessage.append(" trasaction id:").append(message.getTransactionId()).append(' ');
    }
}
