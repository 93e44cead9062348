/*
 * Decides whether a named group of interceptors applies to a procedure. The static factory
 * compiles wildcard exception strings into regex patterns. isAppliedTo then tests the resource
 * class name plus method name, and the procedure path, against those patterns, and flips the
 * stack's inclusive flag when any pattern matches. The interceptor list is stored as given and
 * returned unchanged.
 */
package com.nhncorp.lucy.bloc.core.interceptor;

import com.nhncorp.lucy.bloc.Interceptor;
import com.nhncorp.lucy.bloc.core.module.ProcedureInfo;
import com.nhncorp.lucy.bloc.core.module.ResourceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Bloc Interceptor Stack
 */
public final class InterceptorStack {

    public static InterceptorStack of(String name, List<Interceptor> interceptors,
            boolean inclusive, List<String> exceptions) {
        // Each exception string becomes one pattern, in input order. An empty exceptions list
        // gives no patterns, so no procedure is ever exceptional.
        List<Pattern> patterns = new ArrayList<Pattern>(exceptions.size());
        for (String exception : exceptions) {
            patterns.add(toExceptionPattern(exception));
        }
        return new InterceptorStack(name, interceptors, inclusive, patterns);
    }

    /**
     * Converts a wildcard string ('*' matches anything) into a regex pattern; all other
     * characters are matched literally.
     */
    public static Pattern toExceptionPattern(String patternString) {
        StringBuilder builder = new StringBuilder();
        int len = patternString.length();
        int from = 0;
        // For example, "*Service.get*" yields quote(""), ".*", quote("Service.get"), ".*", with
        // the dot kept literal. An empty string yields only quote(""), which matches just the
        // empty string.
        do {
            int asterisk = patternString.indexOf('*', from);
            if (asterisk == -1) {
                builder.append(Pattern.quote(patternString.substring(from)));
                break;
            } else {
                builder.append(Pattern.quote(patternString.substring(from, asterisk)));
                builder.append(".*");
                from = asterisk + 1;
            }
        } while (from < len);

        String escaped = builder.toString();
        return Pattern.compile(escaped);
    }

    private final String name;

    private final List<Interceptor> interceptors;

    private final boolean inclusive;

    private final List<Pattern> exceptions;

    private InterceptorStack(String name, List<Interceptor> interceptors, boolean inclusive,
            List<Pattern> exceptions) {
        this.name = name;
        this.interceptors = interceptors;
        this.inclusive = inclusive;
        this.exceptions = exceptions;
    }

    public String getName() {
        return name;
    }

    public boolean isAppliedTo(ResourceInfo resourceInfo, ProcedureInfo procedureInfo) {
        boolean isExceptional = isExceptionalCase(resourceInfo, procedureInfo);
        // An inclusive stack applies everywhere except to exceptional cases. A non-inclusive stack
        // applies only to exceptional cases.
        return isExceptional ? !inclusive : inclusive;
    }

    private boolean isExceptionalCase(ResourceInfo resourceInfo, ProcedureInfo procedureInfo) {
        // matches() needs the whole string to match, so "com.a.Foo.bar" is caught by "com.a.Foo.*"
        // but not by "Foo". Either this name or the path matching any pattern makes the case
        // exceptional.
        String methodFQN = resourceInfo.getClassName() + "." + procedureInfo.getMethodName();
        String path = procedureInfo.getPath().toString();
        for (Pattern pattern : exceptions) {
            if (pattern.matcher(methodFQN).matches()) {
                return true;
            }
            if (pattern.matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    public List<Interceptor> getInterceptors() {
        return interceptors;
    }

}
