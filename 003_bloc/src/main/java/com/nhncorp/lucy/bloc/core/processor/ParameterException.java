/*
 * Parameter-related invocation failure that can also record which parameter was at fault as a
 * dotted path. Names are stored in the order they are added and joined in reverse.
 */
package com.nhncorp.lucy.bloc.core.processor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ParameterException extends InvocationFailException {

    private static final long serialVersionUID = -6986637298015159794L;

    private final List<String> parameterNames = new ArrayList<String>();
    
    public ParameterException(ResultCode code, String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(code, message, cause, enableSuppression, writableStackTrace);
    }

    public ParameterException(ResultCode code, String message, Throwable cause) {
        super(code, message, cause);
    }

    public ParameterException(ResultCode code, String message) {
        super(code, message);
    }

    public ParameterException(ResultCode code, Throwable cause) {
        super(code, cause);
    }
    
    public ParameterException(ResultCode code) {
        super(code);
    }

    public void addName(String name) {
        parameterNames.add(name);
    }
    
    /**
     * Example: after addName("zip"), addName("address") and addName("user"), the result is
     * "user.address.zip"; with no names added, the result is the empty string.
     */
    public String getParameterName() {
        StringBuilder builder = new StringBuilder();
        List<String> reverse = new ArrayList<String>(parameterNames);
        Collections.reverse(reverse);
        Iterator<String> iter = reverse.iterator();
        while(iter.hasNext()) {
            builder.append(iter.next());
            if(iter.hasNext()) builder.append('.');
        }
        return builder.toString();
    }
}
