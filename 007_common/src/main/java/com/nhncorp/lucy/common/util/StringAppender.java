/*
 * Joins a list of strings with a delimiter, comma by default, leaving no trailing delimiter.
 */
package com.nhncorp.lucy.common.util;

import java.util.List;

public class StringAppender implements ObjectAppender<String> {
    
    private String delimiter = ",";
    
    public StringAppender() {
        
    }
    
    public StringAppender(String delimiter) {
        this.delimiter = delimiter;
    }
    
    /**
     * {@inheritDoc}
     */
    public String append(List<String> objects) {
        StringBuilder builder = new StringBuilder();
        for (String element : objects) {
            builder.append(element).append(delimiter);
        }
        // Cuts the trailing delimiter: ["a","b"] builds "a,b," and ends as "a,b". An empty list
        // stays "", since length 0 is below 1.
        if (builder.length() >= delimiter.length()) {
            builder.setLength(builder.length() - delimiter.length());
        }
        
        return builder.toString();
    }

}
