/*
 * Runs the server side of a two-step key handshake for each session and stores the resulting AES
 * key in the session, where the payload codec filter reads it. The session attribute "state"
 * tracks the step. The first handshake message (non-zero transport control) is answered with the
 * server's key reply. The second is checked and answered with OK or an error, after which the step
 * goes back to the start. Data messages pass straight to the next filter, except that one arriving
 * between the two handshake steps closes the session.
 */
package com.nhncorp.lucy.npc.security;

import com.nhncorp.lucy.npc.DefaultNpcMessage;
import com.nhncorp.lucy.npc.NpcMessage;

import external.org.apache.mina.common.IoFilter;
import external.org.apache.mina.common.IoFilterAdapter;
import external.org.apache.mina.common.IoSession;

import javax.crypto.spec.SecretKeySpec;

public class SecureNpcHandshakeServerFilter extends IoFilterAdapter {
    /** Start state. */
    private static final int HANDSHAKE_SERVER_INITPARAM_REPLY = 1;
    /** 전송받은 client key를 검증하고, 처리 결과를 보낸다. */
    private static final int HANDSHAKE_SERVER_KEY_EXCHANGE = 2;
    /** Key exchange user state. */
    private static final String CONNECTION_STATE = "state";
    /** Shared key AES. (SecretKeySpec) */
    public static final String SHARED_KEY_SPEC = "sharedKeySpec";
    /**
     * One exchanger serves every session that passes through this filter instance, and the
     * constructor initialises it once.
     */
    private final KeyExchangerServer keyExchangerServer = new KeyExchangerServer();
    
    public SecureNpcHandshakeServerFilter() throws Exception {
        keyExchangerServer.init();
    }
    
    @Override
    public void messageReceived(IoFilter.NextFilter nextFilter, IoSession session, Object message) throws Exception {

        // A session seen for the first time, or one whose state was cleared after a failed key
        // check, starts at the reply step.
        if (session.getAttribute(CONNECTION_STATE) == null) {
            // initialize
            session.setAttribute(CONNECTION_STATE, HANDSHAKE_SERVER_INITPARAM_REPLY);
        }

        NpcMessage npcMessage = (NpcMessage) message;

        // data message
        if (npcMessage.getTransportControl() == 0) {
            // Between the reply and the key check the client may send only handshake messages, so
            // a data message here ends the connection.
            if (((Integer) session.getAttribute(CONNECTION_STATE)).intValue() == HANDSHAKE_SERVER_KEY_EXCHANGE) {
                session.close(true);
                throw new IllegalStateException("Message received before the completion of handshaking.");
            }
            nextFilter.messageReceived(session, npcMessage);
            return;
        }

        try {
            Object[] requestParams = (Object[]) npcMessage.getPayload();
            int state = ((Integer) session.getAttribute(CONNECTION_STATE)).intValue();

            if (state == HANDSHAKE_SERVER_INITPARAM_REPLY) {
                // The client's parameters are answered with the server's key material, and the
                // session then waits for the key check.
                Object[] replayParam = keyExchangerServer.replyServerKey(requestParams);
                send(session, npcMessage.getTransactionId(), replayParam);
                session.setAttribute(CONNECTION_STATE, HANDSHAKE_SERVER_KEY_EXCHANGE);
            } else if (state == HANDSHAKE_SERVER_KEY_EXCHANGE) {
                try {
                    SecretKeySpec key = keyExchangerServer.checkKey(requestParams);
                    send(session, npcMessage.getTransactionId(), new Object[]{KeyExchangerServer.REPLY_RET_OK});
                    // The key is stored only after the OK reply has been written, and from then on
                    // the codec filter finds it under SHARED_KEY_SPEC.
                    session.setAttribute(SHARED_KEY_SPEC, key);
                    // to initial state 
                    session.setAttribute(CONNECTION_STATE, HANDSHAKE_SERVER_INITPARAM_REPLY);
                } catch (Exception e) {
                    send(session, npcMessage.getTransactionId(), new Object[]{KeyExchangerServer.REPLY_RET_ERROR,
                            e.getMessage()});
                    // clear the state; the next message starts the handshake again
                    session.setAttribute(CONNECTION_STATE, null);
                }
            }
        } catch (Exception ex) {
        	// Any failure outside the key check puts the session back at the first step before
        	// rethrowing, so the next handshake message restarts the exchange.
        	session.setAttribute(CONNECTION_STATE, HANDSHAKE_SERVER_INITPARAM_REPLY);
            throw ex;
        }
    }

    private void send(IoSession session, int trxId, Object[] params) {
        DefaultNpcMessage message = new DefaultNpcMessage();
        message.setTransactionId(trxId);
        // handshaking message
        message.setTransportControl((byte) -128);
        message.setPayloadFilterStatus(1);
        message.setPayload(params);

        session.write(message);
    }
}
