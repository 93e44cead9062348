/*
 * Sample procedures that each exercise one kind of call: every parameter type, a record passed in
 * and returned, a void call with a side effect, a thrown exception and the caller's address.
 */
package com.nhncorp.lucy.bloc.thrift.sample;

import com.nhncorp.lucy.bloc.InvocationContext;
import com.nhncorp.lucy.bloc.annotation.Procedure;
import com.nhncorp.lucy.bloc.annotation.Resource;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sample module resource served over Thrift as sample_calc_&lt;procedure&gt;. Parameters get
 * Thrift ids -1, -2, ... in declared order.
 */
@Resource(name = "calc")
public class Calc {
    /**
     * Written by touch; volatile so a thread other than the one that served the call sees the last
     * key.
     */
    public static volatile String touched;

    @Procedure
    public String values(int i, long l, double d, boolean b, String s, byte[] bin, List<Integer> list,
            Map<String, Long> map) {
        // The TreeMap copy orders the map by key, so the string is the same whatever order the map
        // arrived in; for example {b=2, a=1} prints as {a=1, b=2}.
        return i + "|" + l + "|" + d + "|" + b + "|" + s + "|" + new String(bin, StandardCharsets.UTF_8) + "|" + list
                + "|" + new TreeMap<>(map);
    }

    @Procedure
    public Point move(Point p, int dx) {
        // Builds a new Point instead of changing p; a null p throws NullPointerException.
        Point moved = new Point();
        moved.setLabel(p.getLabel() + "!");
        moved.setX(p.getX() + dx);
        return moved;
    }

    @Procedure
    public void touch(String key) {
        touched = key;
    }

    @Procedure
    public int fail(String message) {
        throw new IllegalStateException(message);
    }

    @Procedure
    public String whoami() {
        return InvocationContext.getInstance().getRemoteAddr();
    }
}
