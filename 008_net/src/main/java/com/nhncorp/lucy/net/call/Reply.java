package com.nhncorp.lucy.net.call;

import java.io.Serializable;

/**
 * 서버가 클라이언트로 보내는 응답에 대한 표현을 추상한다.
 * 
 * 현재 사용 가능한 Reply 로는 {@link ReturnValue}, {@link Fault} 존재한다. 
 *
 * @see ReturnValue
 * @see Fault
 *
 */
public interface Reply extends Serializable {
}
