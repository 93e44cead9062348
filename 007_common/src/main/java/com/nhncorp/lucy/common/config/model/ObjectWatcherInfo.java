package com.nhncorp.lucy.common.config.model;

/**
 * 설정 파일의 object-watcher: whether changed files are watched, and the delay before the first
 * check and the period between checks, in milliseconds (1000 and 60000 unless set). Watching is
 * off unless set.
 */
public class ObjectWatcherInfo {

    private long period = 1000 * 60;

    private long delay = 1000;

    private boolean use;

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public boolean isUse() {
        return use;
    }

    public void setUse(boolean use) {
        this.use = use;
    }

    @Override
    public String toString() {
        return "ObjectWatcherInfo[use=" + use + ", period=" + period + ", delay=" + delay + "]";
    }
}
