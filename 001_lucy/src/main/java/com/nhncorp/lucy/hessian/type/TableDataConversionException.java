package com.nhncorp.lucy.hessian.type;

/**
 * {@link TableRow} 생성 및 데이터를 사용시 타입에러가 날경우에 던지는 예외 클래스입니다.
 * 
 * @see TableRow
 */
public class TableDataConversionException extends RuntimeException {

    /**
     * A fixed value keeps serialized instances compatible. The class is unchecked, so row getters
     * and addRow throw it without declaring it.
     */
    private static final long serialVersionUID = 3368280214867976068L;

    /**
     * 생성자
     */
    public TableDataConversionException() {
    }

    /**
     * 생성자
     * 
     * @param message
     *            Exception message
     */
    public TableDataConversionException(String message) {
        super(message);
    }

    /**
     * 생성자
     * 
     * @param cause
     *            Exception cause
     */
    public TableDataConversionException(Throwable cause) {
        super(cause);
    }

    /**
     * 생성자
     * 
     * @param message
     *            Exception message
     * @param cause
     *            Exception cause
     */
    public TableDataConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
