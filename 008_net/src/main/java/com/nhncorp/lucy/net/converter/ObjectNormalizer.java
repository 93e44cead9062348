package com.nhncorp.lucy.net.converter;

/**
 * object를 치환하여 순수한 object (복사본)를 리턴한다.
 */
public interface ObjectNormalizer{

    /**
     * Converts object into plain values such as maps, lists and simple types.
     */
    public Object normalize(Object object);
    
}
