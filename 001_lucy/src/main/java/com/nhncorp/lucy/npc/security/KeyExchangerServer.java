/*
 * Server half of the key exchange. init creates a 2048-bit RSA key pair and a cipher that decrypts
 * with its private key. replyServerKey sends the public modulus, the exponent and a 128-bit AES
 * key length. checkKey decrypts the AES key sent by the client. init must run first; before it,
 * keyPair and rsaCipher are null.
 */
package com.nhncorp.lucy.npc.security;

import com.nhncorp.lucy.npc.Constant;
import com.nhncorp.lucy.npc.util.ByteArrayUtils;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class KeyExchangerServer {
    /** Reply return ok */
    public static final Integer REPLY_RET_OK = 100;

    /** Reply return error */
    public static final Integer REPLY_RET_ERROR = -1;

    /** AES Key Size */
    private static final Integer AES_KEY_LENGTH = 128;

    private KeyPair keyPair = null;

    /**
     * A single cipher is shared by all checkKey calls on this instance.
     */
    private Cipher rsaCipher = null;

    public void init() throws Exception {
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");

        // self-seeded; an explicit time-based seed would make the key pair predictable
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");

        keyPairGen.initialize(2048, random);
        keyPair = keyPairGen.generateKeyPair();

        rsaCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
        rsaCipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
    }

    public Object[] replyServerKey(Object[] params) {
        try {
            RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
            // toByteArray is two's complement and may add a leading zero byte; the client reads
            // the modulus as unsigned, so both forms give the same value.
            byte[] typeRSAN = publicKey.getModulus().toByteArray();
            byte[] typeRSAE = publicKey.getPublicExponent().toByteArray();

            return new Object[] { REPLY_RET_OK, Constant.METHOD_RSA_V1, typeRSAN, typeRSAE,
                    AES_KEY_LENGTH };
        } catch (Exception e) {
            // An error reply has the shape {REPLY_RET_ERROR, message}; the client checks index 0
            // and reads index 1.
            return new Object[] { REPLY_RET_ERROR, e.getMessage() };
        }
    }

    /**
     * Synchronized because the shared Cipher keeps state across doFinal calls. params[1] must hold
     * the client's encrypted key as bytes or a stream of at most 10240 bytes.
     */
    public synchronized SecretKeySpec checkKey(Object[] params) throws GeneralSecurityException {
        byte[] keyBytes;
        if (params[1] instanceof InputStream || params[1] instanceof byte[]) {
            try {
                byte[] rawKeyBytes = ByteArrayUtils.toByteArray(params[1]);

                if (rawKeyBytes.length > 10240) {
                    throw new GeneralSecurityException("unexpected InputStream size:"
                            + rawKeyBytes.length);
                }

                keyBytes = rsaCipher.doFinal(rawKeyBytes);

                return new SecretKeySpec(keyBytes, "AES");
            } catch (Exception ex) {
                throw new GeneralSecurityException("Cannot read keyBytes:" + params[1].toString()
                        + ", message:" + ex.getMessage(), ex);
            }
        } else {
            throw new GeneralSecurityException("Cannot read keyBytes:" + params[1].toString());
        }
    }

    /**
     * Answers unknown control requests with the same two-element error shape the client checks
     * for.
     */
    public Object[] replyNotSupported(Object[] params) {
        return new Object[] { REPLY_RET_ERROR, "Not supported control message" };
    }
}
