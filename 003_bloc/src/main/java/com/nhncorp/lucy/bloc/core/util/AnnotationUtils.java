/*
 * Finds an annotation on an element, either directly or through meta-annotations, searching depth
 * first through the annotations declared on each annotation type.
 */
package com.nhncorp.lucy.bloc.core.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;

public final class AnnotationUtils {
    private AnnotationUtils() {
    }

    public static <A extends Annotation> A findAnnotation(AnnotatedElement element, Class<A> annotationClass) {
        A found = element.getAnnotation(annotationClass);
        if (found != null) {
            return found;
        }

        for (Annotation a : element.getAnnotations()) {
            // java.lang.annotation types are skipped. @Retention and @Documented annotate
            // themselves, so descending into them would recurse forever.
            if (!a.annotationType().getPackage().getName().equals("java.lang.annotation")) {
                found = findAnnotation(a.annotationType(), annotationClass);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static boolean hasAnnotation(AnnotatedElement element, Class<? extends Annotation> annotationClass) {
        return findAnnotation(element, annotationClass) != null;
    }
}
