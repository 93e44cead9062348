package com.nhncorp.lucy.npc.util;

import java.util.concurrent.TimeUnit;

/**
 * Time 관련된 Util
 *
 */
public final class TimeoutUtils {
    
    private TimeoutUtils() {
        // Do not use default constructor.
    }
    
    /**
     * 인자로 들어오는 milliSecond를 Second 단위로 바꾼다.
     * 0 이하의 값은 허용하지 않는다.
     * 60000 milliSecond를 넘는 값은 Integer max값으로 바꾼다.
     *
     * @param milliSecond milliSecond value.
     * @return second value.
     */
    public static long convertMilliToSecond(long milliSecond) {
        long copiedMilliSecond = milliSecond;
        
        if (copiedMilliSecond <= 0) {
            throw new IllegalArgumentException("Connect timeout must be bigger than zero. "
                    + "current connect timeout valie : " + copiedMilliSecond);
        }
        
        // Anything above one minute becomes Integer.MAX_VALUE milliseconds, which converts to
        // 2147483 seconds.
        if (copiedMilliSecond > 60000) {
            copiedMilliSecond = Integer.MAX_VALUE;
        } else {
            // 초 단위로 나누어떨어지지 않으면 올림한다.
            if (copiedMilliSecond % 1000 != 0) {
                // Adding 1000 before the truncating conversion rounds up: 1500 ms becomes 2500,
                // giving 2 s, while 1000 ms stays 1 s and 60000 ms gives 60 s.
                copiedMilliSecond += 1000;
            }
        }
        
        // change milliSecond to Second.
        return TimeUnit.SECONDS.convert(copiedMilliSecond, TimeUnit.MILLISECONDS);
    }
}
