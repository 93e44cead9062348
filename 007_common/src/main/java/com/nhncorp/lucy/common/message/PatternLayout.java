/*
 * Extends log4j's PatternLayout with three conversion characters: C for the full class name, S for
 * the part after the last dot, and M for the method name. createPatternParser swaps in the inner
 * parser, whose finalizeConverter installs the converters below for these characters and leaves
 * every other character to log4j. Each converter first takes a name carried by this package's
 * LoggingEvent. It falls back to log4j location information when the event is another type or
 * holds null.
 */
package com.nhncorp.lucy.common.message;

import org.apache.log4j.helpers.PatternConverter;

/**
 * <code>PatternLayout</code> handles extended pattern-conversion characters information. <br>
 * 
 * <pre>
 * 	%C: Outputs the fully-qualified class name
 * 	%S: Outputs the name of the class without package prefix
 * 	%M: Outputs the name of the method 
 * </pre>
 * 
 * @see org.apache.log4j.PatternLayout
 * 
 */
public class PatternLayout extends org.apache.log4j.PatternLayout {

    public static final char CLASS_NAME = 'C';

    public static final char CLASS_NAME_SIMPLE = 'S';

    public static final char METHOD_NAME = 'M';

    /**
     * Set to true by the parser once C, S or M appears in a pattern; nothing here resets it.
     */
    private boolean needLocationInfo;

    public PatternLayout(String defaultPattern) {
        super(defaultPattern);
    }

    /*
     * @see org.apache.log4j.helpers.PatternParser#needsLocationInformation()
     */
    public boolean needLocationInfo() {
        return needLocationInfo;
    }

    @Override
    protected org.apache.log4j.helpers.PatternParser createPatternParser(String pattern) {
        return new PatternParser(pattern);
    }

    private class PatternParser extends org.apache.log4j.helpers.PatternParser {

        public PatternParser(String pattern) {
            super(pattern);
        }

        @Override
        public void finalizeConverter(char formatChar) {

            switch (formatChar) {
                case CLASS_NAME:
                case CLASS_NAME_SIMPLE:
                    // Empties the pattern text buffered for this conversion before the converter
                    // is added.
                    currentLiteral.setLength(0);
                    // The flag is true only for S, which makes convert return the short name.
                    addConverter(new ClassPatternConverter(formatChar == CLASS_NAME_SIMPLE));
                    PatternLayout.this.needLocationInfo = true;
                    break;
                case METHOD_NAME:
                    currentLiteral.setLength(0);
                    addConverter(new MethodPatternConverter());
                    PatternLayout.this.needLocationInfo = true;
                    break;
                default:
                    super.finalizeConverter(formatChar);
            }
        }

    }

    private class ClassPatternConverter extends PatternConverter {
        private boolean simpleName;

        public ClassPatternConverter(boolean fqcn) {
            simpleName = fqcn;
        }

        @Override
        protected String convert(org.apache.log4j.spi.LoggingEvent event) {
            String className = getClassName(event);

            if (!simpleName) {
                return className;
            }
            // For "a.b.Foo" the last dot is at index 3, giving "Foo"; a name with no dot is
            // returned whole.
            int index = className.lastIndexOf('.');
            return index < 0 ? className : className.substring(index + 1);
        }

        private String getClassName(org.apache.log4j.spi.LoggingEvent event) {
            // prefer the class name carried by this package's LoggingEvent
            if (event instanceof LoggingEvent) {
                String className = ((LoggingEvent) event).getClassName();
                if (className != null) {
                    return className;
                }
            }
            // Reached when the event is not this package's LoggingEvent or carries no class name.
            return event.getLocationInformation().getClassName();
        }
    }

    /**
     * Looks up the method name in the same order as the class converter: the event's own name
     * first, then log4j location information.
     */
    private class MethodPatternConverter extends PatternConverter {

        @Override
        protected String convert(org.apache.log4j.spi.LoggingEvent event) {
            if (event instanceof LoggingEvent) {
                String methodName = ((LoggingEvent) event).getMethodName();
                if (methodName != null) {
                    return methodName;
                }
            }
            return event.getLocationInformation().getMethodName();
        }
    }

}
