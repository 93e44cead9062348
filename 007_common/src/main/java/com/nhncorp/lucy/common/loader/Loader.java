/*
 * Declares an initialize and destroy lifecycle, both throwing LoaderException.
 */
package com.nhncorp.lucy.common.loader;

public interface Loader {

    public abstract void initialize() throws LoaderException;

    public abstract void destroy() throws LoaderException;

}
