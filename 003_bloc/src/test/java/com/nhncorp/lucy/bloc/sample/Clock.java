package com.nhncorp.lucy.bloc.sample;

import com.nhncorp.lucy.bloc.annotation.Procedure;
import com.nhncorp.lucy.bloc.annotation.Resource;

/**
 * Second resource of the sample module.
 */
@Resource(name = "clock")
public class Clock {

    @Procedure
    public long now() {
        return System.currentTimeMillis();
    }
}
