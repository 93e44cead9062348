package com.nhncorp.lucy.bloc.linked;

import com.nhncorp.lucy.bloc.annotation.Procedure;
import com.nhncorp.lucy.bloc.annotation.Resource;

/**
 * A module whose procedure takes a record that refers to its own type.
 */
@Resource(name = "chain")
public class Chain {

    public static class Link {
        private Link next;

        public Link getNext() {
            return next;
        }

        public void setNext(Link next) {
            this.next = next;
        }
    }

    @Procedure
    public int length(Link link) {
        return link == null ? 0 : 1 + length(link.getNext());
    }
}
