package com.nhncorp.lucy.common.encoding;

import java.util.Map;

/**
 * 주어진 임의의 text 문자열에 대해서 치환 작업을 위한 객체를 생성한다.
 * 
 */
public interface PageEncoder {
	/**
	 * 인코딩 객체가 자기 자신을 대상으로 수행해도 되는지 여부
	 * 
	 * @param macro
	 * @return
	 */
	public abstract boolean isAllowedEncoder(
			Map<String, Object> macro);

	/**
	 * 인코딩을 수행한다.
	 * 
	 * @return
	 */
	public abstract String getEncode();

	/**
	 * Counterpart of getEncode. The interface fixes no format and no null handling for this value.
	 */
	public abstract void setEncode(String encode);

	public abstract Map<String, String> getProperties();

	public abstract void setProperties(Map<String, String> properties);
}
