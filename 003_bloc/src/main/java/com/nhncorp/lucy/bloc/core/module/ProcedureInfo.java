/*
 * Holds what is known about one procedure and renders it three ways: a one-line signature through
 * toString, an XML element through toXML, and a JSON object through toJSON. All three take
 * parameter names, types and required flags from the params schema's fields, in list order. Each
 * type is shown as the simple name of its schema's type. The package-visible helpers indent,
 * escapeXml and quoteJson are reused by ResourceInfo, so both classes write matching output.
 */
package com.nhncorp.lucy.bloc.core.module;

import com.nhncorp.lucy.bloc.Interceptor;
import com.nhncorp.lucy.bloc.core.schema.Field;
import com.nhncorp.lucy.bloc.core.schema.RecordSchema;
import com.nhncorp.lucy.bloc.core.schema.Schema;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.google.common.xml.XmlEscapers;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Represents one procedure: the resource method behind it, its path, the schemas of its
 * parameters and result, and the interceptors declared with @Filter.
 */
public final class ProcedureInfo {

    private final Method method;

    private final ServicePath path;

    private final RecordSchema paramsSchema;

    private final Schema resultSchema;

    private final List<Schema> exceptionSchemas;

    private final List<Interceptor> interceptors;

    private final boolean healthCheckProcedure;

    private final String description;

    public ProcedureInfo(Method method, ServicePath path, RecordSchema paramsSchema, Schema resultSchema,
            List<Schema> exceptionSchemas, List<Interceptor> interceptors, boolean healthCheckProcedure,
            String description) {
        this.method = method;
        this.path = path;
        this.paramsSchema = paramsSchema;
        this.resultSchema = resultSchema;
        this.exceptionSchemas = exceptionSchemas;
        this.interceptors = interceptors;
        this.healthCheckProcedure = healthCheckProcedure;
        this.description = description;
    }

    public Method getMethod() {
        return method;
    }

    public String getMethodName() {
        return method.getName();
    }

    public ServicePath getPath() {
        return path;
    }

    public String getProcedureName() {
        return path.getProcedureName();
    }

    public RecordSchema getParamsSchema() {
        return paramsSchema;
    }

    /**
     * Returns null when no parameter has the given name.
     */
    public Field getParameterField(String name) {
        return paramsSchema.getField(name);
    }

    public Schema getResultSchema() {
        return resultSchema;
    }

    public List<Schema> getExceptionSchemas() {
        return exceptionSchemas;
    }

    public List<Interceptor> getInterceptors() {
        return interceptors;
    }

    public boolean isHealthCheckProcedure() {
        return healthCheckProcedure;
    }

    /**
     * False only for a method declared void.
     */
    public boolean hasResult() {
        // Decided from the Java return type alone, independent of whether resultSchema is null.
        return method.getReturnType() != void.class;
    }

    @Override
    public String toString() {
        // For path m/r/p with two parameters a and b, the signature reads "m/r/p(A a, B b) : R",
        // where each type is the simple name from its schema. A null resultSchema leaves nothing
        // after the colon.
        StringBuilder builder = new StringBuilder();
        builder.append(path).append('(');
        List<Field> fields = paramsSchema.getFields();
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(typeName(fields.get(i).getSchema())).append(' ').append(fields.get(i).getName());
        }
        builder.append(") : ").append(typeName(resultSchema));
        return builder.toString();
    }

    /**
     * Writes one procedure element at the given depth, with one param element per parameter and a
     * result element; the output ends with a newline.
     */
    public StringBuilder toXML(StringBuilder builder, int initialDepth) throws Exception {
        indent(builder, initialDepth);
        builder.append("<procedure name=\"").append(escapeXml(getProcedureName())).append('"');
        builder.append(" method=\"").append(escapeXml(getMethodName())).append('"');
        // The boolean is appended as the literal true or false. The text attributes go through
        // escapeXml, which writes an empty attribute for a null description.
        builder.append(" healthCheck=\"").append(healthCheckProcedure).append('"');
        builder.append(" description=\"").append(escapeXml(description)).append('"');
        builder.append('>').append('\n');
        for (Field field : paramsSchema.getFields()) {
            indent(builder, initialDepth + 1);
            builder.append("<param name=\"").append(escapeXml(field.getName())).append('"');
            builder.append(" type=\"").append(escapeXml(typeName(field.getSchema()))).append('"');
            builder.append(" required=\"").append(field.isRequired()).append('"');
            builder.append("/>").append('\n');
        }
        indent(builder, initialDepth + 1);
        // A result element is written even when resultSchema is null, with type="" in that case.
        builder.append("<result type=\"").append(escapeXml(typeName(resultSchema))).append("\"/>").append('\n');
        indent(builder, initialDepth);
        builder.append("</procedure>").append('\n');
        return builder;
    }

    public StringBuilder toJSON(StringBuilder builder) throws Exception {
        builder.append('{');
        // Unlike the XML form, a null string here becomes the JSON literal null rather than an
        // empty value. A null resultSchema still gives "" because typeName returns "" before
        // quoting.
        builder.append("\"prcName\":").append(quoteJson(getProcedureName())).append(',');
        builder.append("\"path\":").append(quoteJson(path.toString())).append(',');
        builder.append("\"params\":[");
        List<Field> fields = paramsSchema.getFields();
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) {
                builder.append(',');
            }
            Field field = fields.get(i);
            builder.append("{\"name\":").append(quoteJson(field.getName()));
            builder.append(",\"type\":").append(quoteJson(typeName(field.getSchema())));
            builder.append(",\"required\":").append(field.isRequired()).append('}');
        }
        builder.append("],");
        builder.append("\"result\":").append(quoteJson(typeName(resultSchema))).append(',');
        builder.append("\"healthCheck\":").append(healthCheckProcedure).append(',');
        builder.append("\"descr\":").append(quoteJson(description));
        builder.append('}');
        return builder;
    }

    private static String typeName(Schema schema) {
        // A missing schema yields "", so the render methods need no null check of their own.
        return schema == null ? "" : schema.getType().getSimpleName();
    }

    /**
     * Appends one tab per depth level; a depth of 0 or less adds nothing.
     */
    static void indent(StringBuilder builder, int depth) {
        for (int i = 0; i < depth; i++) {
            builder.append('\t');
        }
    }

    static String escapeXml(String value) {
        // Escapes characters that are unsafe inside a double-quoted XML attribute, such as quotes,
        // ampersands and angle brackets. Null becomes "".
        return value == null ? "" : XmlEscapers.xmlAttributeEscaper().escape(value);
    }

    static String quoteJson(String value) {
        // quoteAsString escapes only the content, so the surrounding quotes are added here; null
        // becomes the bare literal null.
        return value == null ? "null" : '"' + new String(JsonStringEncoder.getInstance().quoteAsString(value)) + '"';
    }
}
