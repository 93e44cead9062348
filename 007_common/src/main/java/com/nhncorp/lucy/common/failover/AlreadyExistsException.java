package com.nhncorp.lucy.common.failover;

/**
 * 이미 추가가 되어 있는 엘리먼트일 경우 발생
 * 
 */
public class AlreadyExistsException extends Exception {

    /**
     * <code>serialVersionUID</code>
     */
    static final long serialVersionUID = 8428843399569926246L;

    /**
     * class constructor
     * 
     * @param s
     *            Error message
     */
    public AlreadyExistsException(String s) {
        // The message is passed through unchanged. ServerPool uses it to report a level that is
        // already taken.
        super(s);
    }
}
