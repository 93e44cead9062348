package com.nhncorp.lucy.common.reload;

/**
 * 변경 시 다시 로드할 수 있는 객체
 */
public interface Reloadable {
	/**
	 * 변경 여부
	 * @return 변경되었으면 true
	 */
	boolean isChanged();
	
	/**
	 * 다시 로드
	 */
	boolean load();
}
