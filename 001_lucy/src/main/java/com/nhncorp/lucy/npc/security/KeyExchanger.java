/*
 * Holds protected integer codes that name key exchange methods for this package and subclasses.
 */
package com.nhncorp.lucy.npc.security;

/**
 * 키 교환 방식을 나타내는 상수
 */
public class KeyExchanger {
    protected static final Integer METHOD_NOT_AVAILABLE = 3;
    protected static final Integer METHOD_RSA_V1 = 4;
    protected static final Integer METHOD_DIFFIE_HELLMAN_V1 = 5;


}
