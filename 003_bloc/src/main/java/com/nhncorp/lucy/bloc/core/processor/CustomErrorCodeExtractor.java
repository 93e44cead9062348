/*
 * Finds an application-defined error code for a thrown exception by reflecting on its class once
 * and caching a retriever per exception class. A class without the CustomError annotation gets a
 * retriever that returns null. Otherwise an ErrorCode-annotated method is tried first, then an
 * annotated field, and failing both the annotation's own value is used. Only members declared on
 * the class itself are searched, not inherited ones. A retriever whose method or field read throws
 * returns null, so the caller falls back to its default code.
 */
package com.nhncorp.lucy.bloc.core.processor;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.nhncorp.lucy.bloc.annotation.CustomError;
import com.nhncorp.lucy.bloc.annotation.ErrorCode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 사용자 애플리케이션 정의 오류코드 로직에 따라 오류코드를 추출하는 역할을 담당.
 */
class CustomErrorCodeExtractor {
    private static final Logger logger = LoggerFactory.getLogger(CustomErrorCodeExtractor.class);

    /**
     * Shared "no custom code" retriever, used both for unannotated classes and for unsuitable
     * signatures.
     */
    private static final ErrorCodeRetriever nullRetriever = makeStaticRetriever(null);
    /**
     * Holds at most 1024 classes; weak keys compare by identity, which suits Class objects, and
     * let unused exception classes be dropped.
     */
    private static final Cache<Class<? extends Throwable>, ErrorCodeRetriever> cache = CacheBuilder.newBuilder()
            .maximumSize(1024).weakKeys().build();

    /**
     * 사용자 애플리케이션 오류코드를 잡아낸다. 없는 경우 null을 반환한다.
     */
    static Integer extract(final Throwable throwable) {
        final Class<? extends Throwable> type = throwable.getClass();

        ErrorCodeRetriever retriever;
        try {
            // On a miss the loader builds the retriever via makeRetriever and stores it; later
            // calls for the same class reuse it.
            retriever = cache.get(type, new Callable<ErrorCodeRetriever>() {
                public ErrorCodeRetriever call() throws Exception {
                    return makeRetriever(type);
                }
            });
        } catch (ExecutionException e) {
            logger.warn("Fail to get ErrorCodeRetriever for: " + type, e);
            return null;
        }

        return retriever.getErrorCode(throwable);
    }

    static ErrorCodeRetriever makeRetriever(Class<? extends Throwable> clazz) {
        if (!clazz.isAnnotationPresent(CustomError.class)) {
            return nullRetriever;
        }

        for (Method method : clazz.getDeclaredMethods()) {
            if (method.isAnnotationPresent(ErrorCode.class)) {
                // The method must take no arguments and return int or Integer; a bad signature
                // ends the search at once, so annotated fields are not consulted.
                if (method.getParameterTypes().length != 0 || (method.getReturnType() != int.class && method.getReturnType() != Integer.class)) {
                    logger.warn("The signature of custom error code method is not suitable. Default error code will be used: class[{}] method[{}]", clazz.getName(), method.toGenericString());
                    return nullRetriever;
                }
                // Lets private annotated methods and fields be read.
                method.setAccessible(true);
                return makeMethodRetriever(method);
            }
        }

        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(ErrorCode.class)) {
                if (field.getType() != int.class && field.getType() != Integer.class) {
                    logger.warn("The type of custom error code field is not suitable. Default error code will be used: class[{}] field[{}]", clazz.getName(), field.toGenericString());
                    return nullRetriever;
                }
                field.setAccessible(true);
                return makeFieldRetriever(field);
            }
        }

        // No annotated member was found, so every instance of the class gets the code given in the
        // annotation.
        CustomError annotation = clazz.getAnnotation(CustomError.class);
        return makeStaticRetriever(annotation.value());
    }

    private static ErrorCodeRetriever makeStaticRetriever(final Integer errorCode) {
        return new ErrorCodeRetriever() {
            public Integer getErrorCode(Throwable throwable) {
                return errorCode;
            }
        };
    }

    private static ErrorCodeRetriever makeMethodRetriever(final Method method) {
        return new ErrorCodeRetriever() {
            public Integer getErrorCode(Throwable throwable) {
                try {
                    // Reflection boxes an int result to Integer; if the method throws, the
                    // retriever returns null.
                    return Integer.class.cast(method.invoke(throwable));
                } catch (Exception e) {
                    return null;
                }
            }
        };
    }

    private static ErrorCodeRetriever makeFieldRetriever(final Field field) {
        return new ErrorCodeRetriever() {
            public Integer getErrorCode(Throwable throwable) {
                try {
                    return Integer.class.cast(field.get(throwable));
                } catch (Exception e) {
                    return null;
                }
            }
        };
    }

    interface ErrorCodeRetriever {
        Integer getErrorCode(Throwable throwable);
    }
}
