package com.nhncorp.lucy.npc.security;

import com.nhncorp.lucy.npc.DefaultNpcMessage;
import com.nhncorp.lucy.npc.NpcMessage;

import external.org.apache.mina.common.IoBuffer;
import external.org.apache.mina.common.IoFilter;
import external.org.apache.mina.common.IoFilterAdapter;
import external.org.apache.mina.common.IoSession;
import external.org.apache.mina.common.WriteRequest;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Transparently encrypts a message&#39;s payload by AES.
 * 
 */
public class SecureNpcCodecFilter extends IoFilterAdapter {
    /** Cipher encoder key string. */
    private static final String CIPHER_ENCODER = "secureNpcCipherEncoder";
    /** Cipher decoder key string. */
    private static final String CIPHER_DECODER = "secureNpcCipherDecoder";
    /**
     * AES filter algorithm.
     */
    private static final String AES_FILTER = "AES/ECB/NoPadding";

    @Override
    public void messageReceived(IoFilter.NextFilter nextFilter, IoSession session, Object message) throws Exception {
        NpcMessage npcMessage = (NpcMessage) message;

        // only encrypted data messages are decrypted
        if (npcMessage.getTransportControl() == 0 && npcMessage.getPayloadFilterStatus() == 1) {
            SecretKeySpec secretKeySpec = getSecretKeySpec(session);
            Cipher cipher = getCipher(session, secretKeySpec, CIPHER_DECODER);
            IoBuffer buf = (IoBuffer) npcMessage.getPayload();
            // 버퍼의 position과 limit이 손상되는 것을 방지하기 위해 remaining 을 버퍼로 새로 복사
            IoBuffer encrypted = IoBuffer.allocate(buf.remaining());
            encrypted.put(buf);

            DefaultNpcMessage paramedNpcMsg = (DefaultNpcMessage) npcMessage;
            paramedNpcMsg.setPayload(SecureNpcCodec.decrypt(secretKeySpec, cipher, encrypted.flip()));
        }

        nextFilter.messageReceived(session, npcMessage);
    }

    @Override
    public void filterWrite(IoFilter.NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
        NpcMessage npcMessage = (NpcMessage) writeRequest.getMessage();

        // only data messages marked for encryption are encrypted
        if (npcMessage.getTransportControl() == 0
                && npcMessage.getPayloadFilterStatus() == 1) {
            SecretKeySpec secretKeySpec = getSecretKeySpec(session);
            Cipher cipher = getCipher(session, secretKeySpec, CIPHER_ENCODER);
            IoBuffer buf = (IoBuffer) npcMessage.getPayload();
            byte[] original = new byte[buf.remaining()];
            buf.get(original);

            DefaultNpcMessage paramedNpcMsg = (DefaultNpcMessage) npcMessage;
            paramedNpcMsg.setPayload(SecureNpcCodec.encrypt(secretKeySpec, cipher, original));
        }

        nextFilter.filterWrite(session, writeRequest);
    }

    /**
     * 세션에 저장된 AES Cipher를 반환한다. 없으면 새로 생성하여 세션에 저장한다.
     * 
     * @param session {@link IoSession}
     * @param secretKeySpec {@link SecretKeySpec}
     * @param cipherMode Cipher Mode
     * @return {@link Cipher}
     * @throws NoSuchAlgorithmException {@link NoSuchAlgorithmException}
     * @throws NoSuchPaddingException {@link NoSuchPaddingException}
     * @throws InvalidKeyException {@link InvalidKeyException}
     */
    private Cipher getCipher(IoSession session, SecretKeySpec secretKeySpec, String cipherMode)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		Cipher cipher = (Cipher) session.getAttribute(cipherMode);

		if (cipher == null || !secretKeySpec.equals(session.getAttribute(cipherMode + "Key"))) {
			cipher = Cipher.getInstance(AES_FILTER);

			if (cipherMode.equals(CIPHER_ENCODER)) {
				cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
			} else {
				cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
			}
			session.setAttribute(cipherMode, cipher);
			session.setAttribute(cipherMode + "Key", secretKeySpec);
		}

		return cipher;
    }
    
    /**
     * Hand shaking 과정을 통해 SecretKeySpec 설정이 되지 않으면 <code>IllegalStateException</code>이 발생한다.
     * @param session {@link IoSession}
     * @return {@link SecretKeySpec}
     */
    private SecretKeySpec getSecretKeySpec(IoSession session){
    	SecretKeySpec secretKeySpec = (SecretKeySpec) session.getAttribute(SecureNpcHandshakeServerFilter.SHARED_KEY_SPEC);
    	
    	if(secretKeySpec == null){
    		throw new IllegalStateException("Secret key is not ready.");
    	}
    	
    	return secretKeySpec;
    }
}
