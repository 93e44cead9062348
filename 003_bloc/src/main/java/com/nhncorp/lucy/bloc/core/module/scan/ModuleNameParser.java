/*
 * Splits a module name into a base name and an optional trailing version. When the pattern does
 * not match, the whole input is kept as the name and the version is null.
 */
package com.nhncorp.lucy.bloc.core.module.scan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModuleNameParser {
    
    private static final String NAME = "([a-zA-Z_\\-\\d]*[a-zA-Z_\\d]+)";
    
    /**
     * "mymodule-1.2.3" gives name "mymodule" and version "1.2.3", because the name part may not
     * contain dots and the trailing part must then be read as a version.
     */
    private static final String VERSION = "(\\-+(\\d*(\\.?\\d+)(\\.?\\d+)?))?";
    
    private static final Pattern MODULE_NAME_PATTERN = Pattern.compile(NAME + VERSION);

    private final String name;
    
    private final String version;
    
    public ModuleNameParser(String moduleName) {
        String name = moduleName;
        
        String version = null;
        Matcher matcher = MODULE_NAME_PATTERN.matcher(moduleName);
        if (matcher.matches()) {
            String matchedName = matcher.group(1);
            if (matchedName != null) {
                name = matchedName;
            }
            // Group 3 leaves out the leading dashes and is null when no version part is present.
            version = matcher.group(3);
        }
        
        this.name = name;
        this.version = version;
    }
    
    public String getName() {
        return name;
    }
    
    public String getVersion() {
        return version;
    }
    
}
