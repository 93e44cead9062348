/*
 * Encrypts and decrypts NPC payloads with AES in ECB mode without padding through SecureNpcCodec,
 * using a key and ciphers kept in a synchronized attribute map. A SecretKeySpec must first be
 * stored with setAttribute under "sharedKeySpec"; otherwise every encrypt or decrypt call throws
 * IllegalStateException. The message-level methods change a payload only when transport control is
 * 0 and the payload filter status is 1, and otherwise return it untouched. One Cipher per
 * direction is created on first use and cached in the same map.
 */
package com.nhncorp.lucy.npc.connector.lightweight;

import com.nhncorp.lucy.npc.DefaultNpcMessage;
import com.nhncorp.lucy.npc.NpcMessage;
import com.nhncorp.lucy.npc.security.SecureNpcCodec;

import external.org.apache.mina.common.IoBuffer;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class LightWeightSecureNpcProcessor implements LightWeightSecureProcessor {
    
    /**
     * Attribute keys under which the encrypting and decrypting ciphers are cached.
     */
    private static final String CIPHER_ENCODER = "secureNpcCipherEncoder";
    private static final String CIPHER_DECODER = "secureNpcCipherDecoder";
    
    private static final String AES_FILTER = "AES/ECB/NoPadding";
    
    
    /**
     * Holds the shared key under "sharedKeySpec" and the two cached ciphers.
     */
    private final Map<Object, Object> attributeMap = Collections.synchronizedMap(new HashMap<Object, Object>(4));

    
    /**
     * Decrypt message's payload.
     * @param message message need to decrypt.
     * @return A message which decrypted payload
     * @throws Exception SecretKeySpec error, Cipher error, Decod or encode error.
     */
    public NpcMessage decrypt(NpcMessage message) throws Exception {
        // The message must be a DefaultNpcMessage and its payload an IoBuffer; otherwise the casts
        // throw ClassCastException.
        if (message.getTransportControl() == 0 && message.getPayloadFilterStatus() == 1) {
            IoBuffer buf = (IoBuffer) message.getPayload();
            ((DefaultNpcMessage) message).setPayload(decrypt(buf));
        }
        return message;
    }
    
    /**
     * Applies the same check as the message form, but also returns the buffer to use: the
     * decrypted one, or payload itself when no decryption applies.
     */
    public IoBuffer decrypt(IoBuffer payload, NpcMessage message) throws Exception {
        if (message.getTransportControl() == 0 && message.getPayloadFilterStatus() == 1) {
            IoBuffer decrypted = decrypt(payload);
            ((DefaultNpcMessage) message).setPayload(decrypted);
            return decrypted;
        }
        return payload;
    }
    
    /**
     * Descrypt an io buffer.
     * @param payload a encrypted payload.
     * @return decoded payload.
     * @throws Exception
     */
    public IoBuffer decrypt(IoBuffer payload) throws Exception {
        SecretKeySpec secretKeySpec = getSecretKeySpec();
        Cipher cipher = getCipher(secretKeySpec, CIPHER_DECODER);
        // Have to copy the buffer to be decoded.
        IoBuffer encrypted = IoBuffer.allocate(payload.remaining());
        encrypted.put(payload);
        return SecureNpcCodec.decrypt(secretKeySpec, cipher, encrypted.flip());
    }
    
    
    /**
     * Encrypt message's payload.
     * @param message message need to encrypt.
     * @return A message which encrypted payload
     * @throws Exception SecretKeySpec error, Cipher error, Decod or encode error.
     */
    public NpcMessage encrypt(NpcMessage message) throws Exception {
        if (message.getTransportControl() == 0 && message.getPayloadFilterStatus() == 1) {
            IoBuffer buf = (IoBuffer) message.getPayload();
            ((DefaultNpcMessage) message).setPayload(encrypt(buf));
        }
        return message;
    }
    
    /**
     * Encrypt an io buffer.
     * @param payload a need to be encoded payload.
     * @return a encoded payload.
     * @throws Exception
     */
    public IoBuffer encrypt(IoBuffer payload) throws Exception {
        SecretKeySpec secretKeySpec = getSecretKeySpec();
        Cipher cipher = getCipher(secretKeySpec, CIPHER_ENCODER);
        // Draining the remaining bytes into the array leaves payload's position at its limit.
        byte original[] = new byte[payload.remaining()];
        payload.get(original);
        return SecureNpcCodec.encrypt(secretKeySpec, cipher, original);
    }

    private Cipher getCipher(SecretKeySpec secretKeySpec, String cipherMode) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException {
        // Ciphers are cached per mode, so the first call creates one and initializes it with the
        // key current at that moment.
        Cipher cipher = (Cipher) getAttribute(cipherMode);
        if (cipher == null) {
            cipher = Cipher.getInstance(AES_FILTER);
            // Any mode string other than CIPHER_ENCODER initializes the cipher for decryption.
            if (cipherMode.equals(CIPHER_ENCODER)) {
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            }
            setAttribute(cipherMode, cipher);
        }
        return cipher;
    }
    
    private SecretKeySpec getSecretKeySpec() {   
        SecretKeySpec secretKeySpec = (SecretKeySpec) getAttribute("sharedKeySpec");
        if (secretKeySpec == null) {
            throw new IllegalStateException("Secret key is not ready.");
        }
        return secretKeySpec;
    }
    
    public Object getAttribute(Object key) {
        return getAttribute(key, null);
    }

    /**
     * Stored values are never null because setAttribute removes a key on null, so a null from the
     * map means the key is absent and defaultValue is returned.
     */
    public Object getAttribute(Object key, Object defaultValue) {
        if (key == null) {
            throw new NullPointerException("key");
        }
        Object value = attributeMap.get(key);
        if (value == null) {
            return defaultValue;
        } else {
            return value;
        }
    }
    /**
     * Returns the previous value; a null value removes the key, which is how the shared key or a
     * cached cipher is cleared.
     */
    public Object setAttribute(Object key, Object value) {
        if (key == null) {
            throw new NullPointerException("key");
        }
        if (value == null) {
            return attributeMap.remove(key);
        } else {
            return attributeMap.put(key, value);
        }
    }
}
