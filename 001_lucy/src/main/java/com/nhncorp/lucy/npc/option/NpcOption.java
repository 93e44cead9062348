package com.nhncorp.lucy.npc.option;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Npc 메시지의 옵션 정보를 제공하는 interface
 */
public interface NpcOption {

	/**
	 * Namespace에 해당하는 문자열을 리턴.
	 * 
	 * @return namespace 문자열
	 */
	public String getNameSpace();

	/**
	 * payload의 길이를 리턴.
	 * 
	 * @return payload길이
	 */
	public long getPayloadLength();

	/**
	 * 현재 transaction id 리턴.
	 * 
	 * @return transaction id
	 */
	public int getTransactionId();

	/**
	 * AES로 Encryption이 되었는지의 여부
	 * 
	 * @return aes로 암호화가 되었다면 true, 암호화가 되어 있지 않거나 다른 방식으로 암호화되어
	 *         있다면 false
	 */
	public boolean isAESCiphered();

	/**
	 * 추가적인 옵션을 받아오기 위한 메소드.
	 * 
	 * @return 추가적인 정보Container
	 */
	public List<List<byte[]>> getAdditionalOption();

	/**
	 * payload의 character set을 리턴한다.
	 * 
	 * @return charset
	 */
	public Charset getPayloadCharset();

}
