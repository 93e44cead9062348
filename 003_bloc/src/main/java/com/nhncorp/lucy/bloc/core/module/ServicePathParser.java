package com.nhncorp.lucy.bloc.core.module;

/**
 * Turns a request path into a procedure ServicePath.
 */
public abstract class ServicePathParser {

    /**
     * "/m/r/p" or "m/r/p": one optional leading slash, the module is the first segment, the
     * procedure the last, and the resource is everything between them, so "m/a/b/p" gives the
     * resource "a/b". A path with fewer than three segments or an empty module, resource or
     * procedure throws IllegalArgumentException.
     */
    public static final ServicePathParser BASIC = new ServicePathParser() {
        @Override
        public ServicePath parse(String path) {
            if (path == null) {
                throw new IllegalArgumentException("Malformed service path: null");
            }
            String effective = path.startsWith("/") ? path.substring(1) : path;
            int first = effective.indexOf('/');
            int last = effective.lastIndexOf('/');
            if (first <= 0 || last == first || last == effective.length() - 1 || last == first + 1) {
                throw new IllegalArgumentException("Malformed service path: " + path);
            }
            return ServicePath.ofProcedure(effective.substring(0, first), effective.substring(first + 1, last),
                    effective.substring(last + 1));
        }
    };

    public abstract ServicePath parse(String path);
}
