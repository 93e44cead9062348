/*
 * Checks that SecureNpcCodecFilter decrypts a received payload with whatever key the session holds
 * at that moment. Each of two rounds stores a new AES key under SHARED_KEY_SPEC and encrypts a
 * fixed text with SecureNpcCodec.encrypt. It then marks the message with payload filter status 1
 * and passes it to messageReceived. The second round passes only if the filter uses the replaced
 * key, not one kept from the first round.
 */
package com.nhncorp.lucy.npc.security;

import static org.junit.Assert.assertArrayEquals;

import com.nhncorp.lucy.npc.DefaultNpcMessage;

import external.org.apache.mina.common.IoBuffer;
import external.org.apache.mina.common.IoFilter.NextFilter;
import external.org.apache.mina.common.IoSession;
import external.org.apache.mina.filter.codec.ProtocolCodecSession;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class SecureNpcCodecFilterTest {

    /**
     * The next filter does nothing, so the test reads the decrypted payload from the message
     * itself.
     */
    private final NextFilter next = (NextFilter) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {NextFilter.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                return null;
            }
        });

    @Test
    public void keyOfARepeatedHandshakeIsUsed() throws Exception {
        SecureNpcCodecFilter filter = new SecureNpcCodecFilter();
        IoSession session = new ProtocolCodecSession();
        byte[] text = "payload".getBytes("UTF-8");

        // keyByte 1 and then 2 give two 16-byte keys, all ones and then all twos.
        for (byte keyByte = 1; keyByte <= 2; keyByte++) {
            byte[] keyBytes = new byte[16];
            Arrays.fill(keyBytes, keyByte);
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            session.setAttribute(SecureNpcHandshakeServerFilter.SHARED_KEY_SPEC, key);
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            DefaultNpcMessage message = new DefaultNpcMessage();
            message.setPayloadFilterStatus(1);
            message.setPayload(SecureNpcCodec.encrypt(key, cipher, text));

            filter.messageReceived(next, session, message);

            IoBuffer decrypted = (IoBuffer) message.getPayload();
            byte[] received = new byte[decrypted.remaining()];
            decrypted.get(received);
            assertArrayEquals(text, received);
        }
    }
}
