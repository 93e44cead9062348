package com.nhncorp.lucy.common.message;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * A log4j event that carries the class and method names of its source, for records whose origin
 * is known without a stack walk. Null names leave the layout to log4j's location information.
 */
public class LoggingEvent extends org.apache.log4j.spi.LoggingEvent {

    private static final long serialVersionUID = 1L;

    private String className;

    private String methodName;

    public LoggingEvent(String fqnOfCategoryClass, Category logger, long timeStamp, Priority level, Object message,
            Throwable throwable) {
        super(fqnOfCategoryClass, logger, timeStamp, level, message, throwable);
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }
}
