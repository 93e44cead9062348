/*
 * Holds four procedures for the npc tests: a greeting, one that always throws with the given
 * message, one returning generated rows, and one that sleeps for the given milliseconds before
 * answering.
 */
package com.nhncorp.lucy.bloc.npc.sample;

import com.nhncorp.lucy.bloc.annotation.Procedure;
import com.nhncorp.lucy.bloc.annotation.Resource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tests' sample module "sample": one resource served at sample/echo/<procedure>.
 */
@Resource(name = "echo")
public class Echo {

    @Procedure
    public String hello(String name) {
        return "Hello, " + name;
    }

    @Procedure
    public String fail(String message) {
        throw new IllegalStateException(message);
    }

    @Procedure
    public List<Map<String, Object>> rows(int count) {
        // For count 2 this returns [{no=0, name=row0}, {no=1, name=row1}], and LinkedHashMap keeps
        // no before name. A count of zero or less gives an empty list.
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < count; i++) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            row.put("no", i);
            row.put("name", "row" + i);
            rows.add(row);
        }
        return rows;
    }

    @Procedure
    public String slow(int millis) throws InterruptedException {
        Thread.sleep(millis);
        return "slept " + millis;
    }
}
