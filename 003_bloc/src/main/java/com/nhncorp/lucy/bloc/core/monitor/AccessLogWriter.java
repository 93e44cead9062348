/*
 * Builds one log entry for each finished request trace and sends it to a logger whose name comes
 * from the configuration. updateConfiguration rebuilds three option bit sets from the
 * configuration, one each for the access, slow and fail logs. For each trace, write ORs together
 * the sets that apply to it and skips the trace unless ENABLE ends up set. It then appends a
 * header plus whichever parameter, result or fail cause, and processing event sections the
 * combined bits ask for. writeValue renders each value recursively, prefixed with its simple class
 * name.
 */
package com.nhncorp.lucy.bloc.core.monitor;

import com.nhncorp.lucy.bloc.core.conf.MonitoringConfiguration;
import com.nhncorp.lucy.bloc.core.processor.BlocResult;
import com.nhncorp.lucy.bloc.core.schema.Field;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessLogWriter {
    private final Logger logger;
    private static final String INDENT = "    ";
    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so this single instance, shared
     * by every writer, is used only inside a block synchronized on itself.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Bit sets built from Option masks, one per log kind; updateConfiguration replaces each one
     * whole and write reads it, and volatile makes a new value visible to the thread that writes
     * the log.
     */
    private volatile int accessLogOption;
    private volatile int failLogOption;
    private volatile int slowLogOption;

    public static enum Option {
        /**
         * Each constant owns a distinct single bit, so a set of options packs into one int;
         * INCLUDE_PROCESSING_EVENT is 0x010, that is 16.
         */
        ENABLE(0x01), INCLUDE_ARGS(0x02), INCLUDE_RESULT(0x04), INCLUDE_FAIL_CAUSE(0x08), INCLUDE_PROCESSING_EVENT(0x010);

        private final int bitMask;

        private Option(int bitMask) {
            this.bitMask = bitMask;
        }

        public boolean isSet(int flags) {
            return (flags & bitMask) != 0;
        }

        public int set(int flags) {
            return flags | bitMask;
        }

        public int unset(int flags) {
            return flags & ~bitMask;
        }

        /**
         * Maps the five flags to a set, e.g. (true, true, false, false, false) gives {ENABLE,
         * INCLUDE_ARGS}, which toOptionValue turns into 0x03.
         */
        public static EnumSet<Option> of(boolean enable, boolean includeArgs, boolean includeResult,
                boolean includeFailCause, boolean includeProcessingEvent) {
            EnumSet<Option> set = EnumSet.noneOf(Option.class);
            if (enable) {
                set.add(ENABLE);
            }
            if (includeArgs) {
                set.add(INCLUDE_ARGS);
            }
            if (includeResult) {
                set.add(INCLUDE_RESULT);
            }
            if (includeFailCause) {
                set.add(INCLUDE_FAIL_CAUSE);
            }
            if (includeProcessingEvent) {
                set.add(INCLUDE_PROCESSING_EVENT);
            }
            return set;
        }
    }

    public AccessLogWriter(MonitoringConfiguration config) {
        String loggerName = config.getAccessLogLoggerName();
        // The logger is fixed here; updateConfiguration changes only the option bits, never the
        // logger name.
        this.logger = LoggerFactory.getLogger(loggerName);

        updateConfiguration(config);
    }

    void updateConfiguration(MonitoringConfiguration config) {
        EnumSet<Option> access =
                Option.of(config.isAccessLogEnable(), config.doesAccessLogIncludeParams(),
                        config.doesAccessLogIncludeResult(), config.doesAccessLogIncludeFailCause(),
                        config.doesAccessLogIncludeProcessingEvent());
        accessLogOption = toOptionValue(access);

        EnumSet<Option> slow =
                Option.of(config.isSlowLogEnable(), config.doesSlowLogIncludeParams(),
                        config.doesSlowLogIncludeResult(), config.doesSlowLogIncludeFailCause(),
                        config.doesSlowLogIncludeProcessingEvent());
        slowLogOption = toOptionValue(slow);

        // The fail log passes false for the result flag, so INCLUDE_RESULT never comes from the
        // fail settings; write prints a result only for successful traces anyway.
        EnumSet<Option> fail =
                Option.of(config.isFailLogEnable(), config.doesFailLogIncludeParams(), false,
                        config.doesFailLogIncludeFailCause(), config.doesFailLogIncludeProcessingEvent());
        failLogOption = toOptionValue(fail);
    }

    /**
     * ORs the mask of every option in the set into an int starting from 0; an empty set gives 0,
     * which has ENABLE clear and so logs nothing.
     */
    private int toOptionValue(EnumSet<Option> on) {
        int value = 0;

        for (Option option : on) {
            value = option.set(value);
        }
        return value;
    }

    public void write(RequestTrace trace) {
        // Flags are the union of the settings that apply. With the access log off (0) and the fail
        // log at 0x09 (ENABLE and INCLUDE_FAIL_CAUSE), a failed trace gets 0x09 and is logged with
        // its cause, while a fast success gets 0 and returns here.
        int flags = getFlagsFor(trace);
        if (!shouldWrite(flags)) {
            return;
        }

        StringBuilder message = new StringBuilder();

        synchronized (dateFormat) {
            // The header is start time, client address, then OK or SLOW on success or the result
            // code on failure, then total time in ms, then the request path.
            message.append(dateFormat.format(new Date(trace.getStartTime())));
        }
        message.append(' ');

        final String clientAddress = trace.getRawRequest().getClientAddress();
        if (clientAddress == null) {
            // The literal carries its own trailing space, matching the space appended after a
            // known address.
            message.append("Unknown ");
        } else {
            message.append(clientAddress);
            message.append(' ');
        }

        if (trace.isSuccess()) {
            if (trace.isSlow()) {
                message.append("SLOW ");
            } else {
                message.append("OK ");
            }
        } else {
            message.append(trace.getResult().getCode());
            message.append(' ');
        }
        message.append(trace.getTotalTime()).append("ms ");
        message.append(trace.getRawRequest().getPath());

        if (shouldWriteArgs(flags)) {
            message.append('\n').append(INDENT).append("PARAMS:\n");

            final Object[] args = trace.getRawRequest().getArguments();
            final List<Field> fields = trace.getProcedureInfo() == null ? Collections.<Field>emptyList()
                    : trace.getProcedureInfo().getParamsSchema().getFields();
            // Arguments beyond the parameter schema, or of a trace without a procedure, are
            // labelled UNKNOWN instead of calling fields.get out of range.
            for (int i = 0; i < args.length; i++) {
                // Each argument is written as [index name] followed by its rendered value; e.g.
                // three arguments against a two-field schema label the third one [2 UNKNOWN].
                message.append(INDENT).append(INDENT);
                message.append('[').append(i).append(' ');
                if (fields.size() <= i) {
                    message.append("UNKNOWN");
                } else {
                    message.append(fields.get(i).getName());
                }
                message.append("] ");
                // The depth 3 is counted in INDENT units and only affects how nested elements of
                // lists, maps and object arrays are indented.
                writeValue(message, args[i], 3);
            }
        }

        if (trace.isSuccess()) {
            // Procedures without a result, and traces without a procedure, skip this section even
            // when INCLUDE_RESULT is set.
            if (shouldWriteResult(flags) && trace.getProcedureInfo() != null && trace.getProcedureInfo().hasResult()) {
                message.append('\n').append(INDENT).append("RESULT:\n").append(INDENT).append(INDENT);
                // The result is passed as it is; writeValue unwraps it to its return value if it
                // is a BlocResult.
                final Object result = trace.getResult();
                writeValue(message, result, 3);
            }
        } else {
            if (shouldWriteFailCause(flags)) {
                message.append('\n').append(INDENT).append("CAUSE: \n").append(INDENT).append(INDENT);
                // Only the fail cause of the result is rendered here, not the whole result object.
                final Object cause = trace.getResult().getFailCause();
                writeValue(message, cause, 3);
            }
        }

        if (shouldWriteEvents(flags)) {
            message.append('\n').append(INDENT).append("PROCESSING EVENTS: \n");
            for (EventMark mark : trace.getEventMarks()) {
                // Event times are printed as offsets from the trace start; e.g. a mark at 1050 on
                // a trace started at 1000 prints 50: followed by the event type.
                message.append(INDENT).append(INDENT).append(mark.getTime() - trace.getStartTime()).append(": ")
                        .append(mark.getType()).append('\n');

                // A mark with null arguments prints only its time and type line; otherwise each
                // argument is rendered one level deeper, at depth 4.
                if (mark.getArguments() != null) {
                    Object[] array = mark.getArguments();
                    for (int i = 0; i < array.length; i++) {
                        message.append(INDENT).append(INDENT).append(INDENT).append(INDENT).append('[').append(i)
                                .append("] ");
                        writeValue(message, array[i], 4);
                    }

                }
            }
        }

        // The header and every section go out as one info call, so one trace produces one log
        // event.
        logger.info(message.toString());
    }

    /**
     * Renders a value as (SimpleClassName) followed by its contents; null, or a BlocResult whose
     * return value is null, prints () null. indent is the number of INDENT units used for nested
     * elements, growing by 1 for list and array elements and by 3 for map keys and values.
     */
    private void writeValue(StringBuilder message, Object value, int indent) {
        if (value == null) {
            message.append("() null");
            return;
        }

        Object typeObject = null;
        if (value instanceof BlocResult) {
            typeObject = ((BlocResult) value).getReturnValue();
        } else {
            typeObject = value;
        }
        if (typeObject == null) {
            message.append("() null");
            return;
        }

        message.append('(').append(typeObject.getClass().getSimpleName()).append(") ");

        // Lists print each element as [i] followed by its recursively rendered value.
        if (typeObject instanceof List<?>) {
            List<?> list = (List<?>) typeObject;

            for (int i = 0; i < list.size(); i++) {
                for (int j = 0; j < indent; j++) {
                    message.append(INDENT);
                }
                message.append('\n').append('[').append(i).append("] ");
                writeValue(message, list.get(i), indent + 1);
            }

        } else if (typeObject instanceof Map<?, ?>) {
            Map<?, ?> map = (Map<?, ?>) typeObject;
            int index = 0;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                for (int j = 0; j < indent; j++) {
                    message.append(INDENT);
                }

                // Map entries are numbered in the map's iteration order, and KEY and VALUE are
                // each rendered recursively.
                message.append('\n').append("ENTRY ").append(index).append(INDENT).append("KEY: ");
                writeValue(message, entry.getKey(), indent + 3);
                message.append(INDENT).append("VALUE: ");
                writeValue(message, entry.getValue(), indent + 3);
                index++;
            }
        } else if (typeObject.getClass().isArray()) {
            // Primitive arrays cannot be cast to Object[], so each of the eight primitive element
            // types gets its own Arrays.toString call; e.g. int[]{1, 2} prints (int[]) [1, 2].
            if (typeObject.getClass().getComponentType().isPrimitive()) {
                if (typeObject instanceof boolean[]) {
                    message.append(Arrays.toString((boolean[]) typeObject));
                } else if (typeObject instanceof byte[]) {
                    message.append(Arrays.toString((byte[]) typeObject));
                } else if (typeObject instanceof char[]) {
                    message.append(Arrays.toString((char[]) typeObject));
                } else if (typeObject instanceof short[]) {
                    message.append(Arrays.toString((short[]) typeObject));
                } else if (typeObject instanceof int[]) {
                    message.append(Arrays.toString((int[]) typeObject));
                } else if (typeObject instanceof long[]) {
                    message.append(Arrays.toString((long[]) typeObject));
                } else if (typeObject instanceof float[]) {
                    message.append(Arrays.toString((float[]) typeObject));
                } else if (typeObject instanceof double[]) {
                    message.append(Arrays.toString((double[]) typeObject));
                }
            } else {
                message.append('\n');
                // Any array whose component type is a reference type is an Object[] in Java, so
                // this cast also holds for String[] and similar arrays.
                Object[] array = (Object[]) typeObject;
                for (int i = 0; i < array.length; i++) {
                    for (int j = 0; j < indent; j++) {
                        message.append(INDENT);
                    }
                    message.append('[').append(i).append("] ");
                    writeValue(message, array[i], indent + 1);
                }
            }
        } else {
            // Any other value falls back to its toString through append.
            message.append(typeObject);
        }
    }

    /**
     * Lets callers ask, with the same flag union that write uses, whether a trace would produce an
     * entry.
     */
    public boolean shouldWrite(RequestTrace trace) {
        return shouldWrite(getFlagsFor(trace));
    }

    /**
     * Access log settings apply to every trace, while fail and slow settings are ORed in only for
     * failed or slow traces, so the resulting flags can only add enabled logs and sections, never
     * remove them.
     */
    private int getFlagsFor(RequestTrace trace) {
        int flags = accessLogOption;

        if (!trace.isSuccess()) {
            flags |= failLogOption;
        }

        if (trace.isSlow()) {
            flags |= slowLogOption;
        }

        return flags;
    }

    private boolean shouldWrite(int flags) {
        return Option.ENABLE.isSet(flags);
    }

    private boolean shouldWriteArgs(int flags) {
        return Option.INCLUDE_ARGS.isSet(flags);
    }

    private boolean shouldWriteResult(int flags) {
        return Option.INCLUDE_RESULT.isSet(flags);
    }

    private boolean shouldWriteFailCause(int flags) {
        return Option.INCLUDE_FAIL_CAUSE.isSet(flags);
    }

    private boolean shouldWriteEvents(int flags) {
        return Option.INCLUDE_PROCESSING_EVENT.isSet(flags);
    }
}
