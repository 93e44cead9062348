/*
 * Supplies a request's client address; NULL answers "UNKNOWN" when no socket can be found.
 */
package com.nhncorp.lucy.bloc.thrift;

public interface RequestMetadata {
    String getClientAddress();
    
    static final RequestMetadata NULL = new RequestMetadata() {
        @Override
        public String getClientAddress() {
            return "UNKNOWN";
        }
    };
}
