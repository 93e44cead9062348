package com.nhncorp.lucy.hessian.type;

import java.nio.charset.Charset;

/**
 * {@link Table}의 타입 및 인스턴스 메타 정보를 관리 합니다.
 * 
 * @see Table
 * @see DefaultTableMetadata
 */
public interface TableMetadata {

    /**
     * 현재 테이블의 컬럼 수를 반환 합니다.
     * 
     * @return 컬럼 개수
     */
    int getColumnCount();

    /**
     * 테이블에서 지정된 인덱스 위치의 컬럼 명 반환 합니다.
     * 
     * @param columnIndex
     *            컬럼인덱스(0, 1, 2, ...)
     * @return 지정된 인덱스에 해당하는 컬럼 명
     */
    String getColumnName(int columnIndex);

    /**
     * 테이블에서 지정된 인덱스에 해당하는 컬럼 값 타입 반환 합니다.
     * 
     * @param columnIndex
     *            컬럼인덱스(0, 1, 2, ...)
     * @return 컬럼 값 타입
     */
    Class<?> getColumnType(int columnIndex);

    /**
     * 지정된 컬럼명에 해당하는 컬럼 인덱스를 반환합니다. 컬럼명이 존재하지 않을 경우에는 -1를 반환 합니다.
     * 
     * @param columnName
     *            지정된 컬럼 명
     * @return 지정된 컬럼명에 해당하는 index를 반환합니다. 컬럼명이 존재하지 않을 경우에는 -1를 반환 합니다.
     */
    int getColumnIndex(String columnName);

    /**
     * 이 테이블에 저장 되어 있는 값 중에 char array type의 값들을 byte[]으로 변환시 적용될 charset을
     * 반환 합니다. 기본값은 {@link Charset#defaultCharset()}입니다.
     * 
     * @return {@link Charset}
     * @see Charset#defaultCharset()
     */
    Charset getBinaryStreamCharset();
}
