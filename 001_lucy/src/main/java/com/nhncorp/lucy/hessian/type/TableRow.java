package com.nhncorp.lucy.hessian.type;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;

/**
 * DB의 테이블과 같이 2차원 그리드 상태의 데이터를 표현하는 테이블. 테이블은 메타 정보인 {@link TableMetadata}와 데이터인
 * {@link TableRow} 로 구성 됩니다. ResultSet 과는 다르게 bulk load, random access 가능합니다.
 * 
 */
public interface TableRow extends Iterable<Object> {

    /**
     * In DefaultTableRow, numbers are true when non-zero. Strings are true when they start with 1,
     * T or Y in any case. Byte arrays are true when any byte is non-zero.
     */
    boolean getBoolean(int columnIndex);

    /**
     * By-name variants resolve through TableMetadata.getColumnIndex. An unknown name gives -1,
     * which DefaultTableRow passes on, so the call fails with IndexOutOfBoundsException.
     */
    boolean getBoolean(String columnName);

    /**
     * 테이블row에서 지정된 인덱스에 해당하는 int 값을 반환 합니다.
     * 
     * <table border='1'>
     * <tr>
     * <td>컬럼값 타입</td>
     * <td>내부 저장 값</td>
     * <td>반환값</td>
     * </tr>
     * <tr>
     * <td>boolean</td>
     * <td align='right'>true</td>
     * <td align='right'>-1</td>
     * </tr>
     * <tr>
     * <td>boolean</td>
     * <td align='right'>false</td>
     * <td align='right'>0</td>
     * </tr>
     * <tr>
     * <td>int</td>
     * <td align='right'>24943243</td>
     * <td align='right'>24943243</td>
     * </tr>
     * <tr>
     * <td>int</td>
     * <td align='right'>-2147223456</td>
     * <td align='right'>-2147223456</td>
     * </tr>
     * </table>
     * 
     * @param columnIndex
     *            지정된 인덱스
     * @return 지정된 인덱스에 해당하는 int값
     */
    int getInteger(int columnIndex);

    int getInteger(String columnName);

    /**
     * In DefaultTableRow, strings are parsed, booleans map to -1 or 0, and only 8-byte arrays are
     * decoded, read big-endian.
     */
    long getLong(int columnIndex);

    long getLong(String columnName);

    double getDouble(int columnIndex);

    double getDouble(String columnName);

    /**
     * DefaultTableRow returns null for a null value. Otherwise it builds a new Date from getLong,
     * read as epoch milliseconds.
     */
    Date getDate(int columnIndex);

    Date getDate(String columnName);

    BigDecimal getBigDecimal(int columnIndex);

    BigDecimal getBigDecimal(String columnName);

    String getString(int columnIndex);

    String getString(String columnName);

    /**
     * Booleans come back as one byte, Integer as 4 bytes, and Long and Double as 8 big-endian
     * bytes. Strings come back in the metadata charset.
     */
    InputStream getBinaryStream(int columnIndex);

    InputStream getBinaryStream(String columnName);

    /**
     * 테이블row에서 지정된 인덱스에 해당하는 값을 반환 합니다.
     * 
     * <table border='1'>
     * <tr>
     * <td>컬럼값 타입</td>
     * <td>내부 저장 값</td>
     * <td>반환값</td>
     * </tr>
     * <tr>
     * <td>boolean</td>
     * <td>true</td>
     * <td>true</td>
     * </tr>
     * <tr>
     * <td>boolean</td>
     * <td>false</td>
     * <td>false</td>
     * </tr>
     * <tr>
     * <td>int</td>
     * <td>24943243</td>
     * <td>24943243</td>
     * </tr>
     * <tr>
     * <td>int</td>
     * <td>-2147483648</td>
     * <td>-2147483648</td>
     * </tr>
     * <tr>
     * <td>long</td>
     * <td>53245297</td>
     * <td>53245297</td>
     * </tr>
     * <tr>
     * <td>double</td>
     * <td>45343.54320</td>
     * <td>45343.54320</td>
     * </tr>
     * <tr>
     * <td>String</td>
     * <td>"가나다"</td>
     * <td>"가나다"</td>
     * </tr>
     * </table>
     * 
     * 
     * @param columnIndex
     *            지정된 인덱스
     * @return 지정된 인덱스에 해당하는 Object
     */
    Object getObject(int columnIndex);

    Object getObject(String columnName);
}
