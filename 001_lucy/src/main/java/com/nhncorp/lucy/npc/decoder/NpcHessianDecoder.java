package com.nhncorp.lucy.npc.decoder;

/**
 * NpcMessage에 담겨온 payload를 Call나 Reply로 Hessian Decoding 수행하여, 수행 결과물을
 * 반환하는 작업을 수행한다. 동작은 NpcHessianDecode와 같다.
 */
public class NpcHessianDecoder extends NpcHessianDecode {}
