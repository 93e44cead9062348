package com.nhncorp.lucy.common.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class UtilTest {

    @Test
    public void createsAnInstanceFromASubtypeArgument() {
        List<String> list = new ArrayList<String>(Collections.singletonList("a"));
        assertEquals(list, ReflectionUtil.createInstance("java.util.ArrayList", list));
    }
}
