package com.nhncorp.lucy.hessian.type;

import java.util.List;

/**
 * RSO의 테이블 타입. 테이블은 메타 정보와 내용 두부분으로 구성됩니다. 메타 정보는 TableMetadata 인터페이스로 표현되며, 테이블 내용은
 * TableRow의 리스트로 표현됩니다.
 * 
 * @see TableMetadata
 * @see TableRow
 * 
 */
public interface Table extends Iterable<TableRow> {

    /**
     * 이 인스턴스의 메타정보 객체를 반환 합니다.
     * 
     * @return {@link TableMetadata}
     */
    TableMetadata getMetadata();

    /**
     * 테이블 데이터를 반환 합니다.
     * 
     * 반환된 {@link List}수정하는 것은 API 사용 규약을 위반한 것입니다. {@link List}
     * 수정시 {@link UnsupportedOperationException}이 발생할 수 있습니다.
     * 
     * @return list of {@link TableRow}
     */
    List<TableRow> getRows();
}
