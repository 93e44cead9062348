/*
 * Client half of an RSA-wrapped AES key exchange. getInitialParameters builds the first request.
 * getKeyExchangeParameter checks the server's reply, generates a new AES key, encrypts it with the
 * server's RSA public key and returns the second request. confirm then yields that AES key. The
 * calls must come in that order on one instance, because only getKeyExchangeParameter sets
 * keyBytes.
 */
package com.nhncorp.lucy.npc.security;

import com.nhncorp.lucy.npc.Constant;
import com.nhncorp.lucy.npc.util.ByteArrayUtils;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * <code>KeyExchangerClient</code>
 * 
 * <pre>
 *     Client side of the AES key exchange.
 *     1. client ---> server : server parameter 요청 (getInitialParameters)
 *     2. client <--- server : RSA 공개키와 AES key 길이 반환
 *     3. client ---> server : RSA로 암호화한 AESKey를 전달 (getKeyExchangeParameter)
 *     4. confirm()으로 AES SecretKeySpec을 얻음
 * </pre>
 * 
 */
public class KeyExchangerClient {

    /** request server parameters */
    private static final Integer REQUEST_SERVER_PARAMETERS = 2;

    /** request key exchange */
    private static final Integer REQUEST_KEY_EXCHANGE = 3;

    /**
     * Raw AES key from the last call to getKeyExchangeParameter that got as far as key generation;
     * it stays null until then, and each such call replaces it.
     */
    private byte[] keyBytes = null;

    public Object[] getInitialParameters() {
        // { Step1, Supported Algorithm }
        return new Object[] { REQUEST_SERVER_PARAMETERS, Constant.METHOD_RSA_V1 };
    }

    /**
     * The error check runs before the length check, so a two-element error reply is reported with
     * its server message rather than as a wrong count.
     */
    public Object[] getKeyExchangeParameter(Object[] params) throws GeneralSecurityException {
        // { Status, Supported Algorithm, RSA::n, RSA::e, Intended AES Key Size }
        if (params == null) {
            throw new GeneralSecurityException("params null");
        }

        // parsing
        if (params[0].equals(KeyExchangerServer.REPLY_RET_ERROR)) {
            throw new GeneralSecurityException(
                    "Server replied with an error while handshaking: " + (String) params[1]);
        }

        if (params.length != 5) {
            throw new GeneralSecurityException(
                    "Server replied with an invalid argument count while handshaking. (expected 5, but "
                            + params.length + ")");
        }

        BigInteger modulus = null;
        // The modulus may arrive as a byte array or a stream. It is capped at 10240 bytes, and any
        // other type is rejected.
        if (params[2] instanceof InputStream || params[2] instanceof byte[]) {
            try {
                byte[] temp = ByteArrayUtils.toByteArray(params[2]);

                if (temp.length > 10240) {
                    throw new GeneralSecurityException("unexpected InputStream size:" + temp.length);
                }
                // Signum 1 reads the bytes as unsigned: {0xC3} gives 195 here, whereas the
                // two's-complement constructor would give -61.
                modulus = new BigInteger(1, temp);
            } catch (Exception ex) {
                throw new GeneralSecurityException("Cannot read modulus:" + params[2].toString(),
                        ex);
            }
        } else {
            throw new GeneralSecurityException("Cannot read modulus:" + params[2].toString());
        }

        BigInteger exponent = null;
        if (params[3] instanceof InputStream || params[3] instanceof byte[]) {
            try {
                byte[] temp = ByteArrayUtils.toByteArray(params[3]);

                if (temp.length > 10240) {
                    throw new GeneralSecurityException("unexpected InputStream size:" + temp.length);
                }
                // Read as two's complement to match the server's toByteArray, so {0x01,0x00,0x01}
                // comes back as 65537.
                exponent = new BigInteger(temp);
            } catch (Exception ex) {
                throw new GeneralSecurityException(
                        "Cannot read exponent:" + params[3].toString(), ex);
            }
        } else {
            throw new GeneralSecurityException("Cannot read exponent:" + params[3].toString());
        }

        int aesKeyLength;
        if (params[4] instanceof Integer) {
            aesKeyLength = ((Integer) params[4]).intValue();
            // Only whole bytes are allowed: 128 passes and 100 is rejected. KeyGenerator.init
            // still refuses sizes AES does not support.
            if (aesKeyLength < 0 || (aesKeyLength % 8) != 0) {
                throw new GeneralSecurityException("Invalid encryption key length read:"
                        + aesKeyLength);
            }
        } else {
            throw new GeneralSecurityException("Cannot read key length:" + params[4].toString());
        }

        // AESKey 생성.
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(aesKeyLength);
        SecretKey key = keyGen.generateKey();
        this.keyBytes = key.getEncoded();

        // AESKey를 전달할 파라미터.
        // - server에게 받은 공개키로 AESKey 암호화.
        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, exponent);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
        // This transformation must match the server's decrypting cipher, or checkKey cannot
        // recover the key.
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");

        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encryptedKey = cipher.doFinal(keyBytes);

        // The encrypted key sits at index 1, where the server's checkKey reads it.
        return new Object[] { REQUEST_KEY_EXCHANGE, encryptedKey };
    }

    /**
     * Throws until getKeyExchangeParameter has produced a key.
     */
    public SecretKeySpec confirm() throws GeneralSecurityException {
        if (this.keyBytes == null) {
            throw new GeneralSecurityException("Not ready to be confirmed.");
        }
        return new SecretKeySpec(this.keyBytes, "AES");
    }
}
