/*
 * Groups a resource class with its path and its procedures and renders them for listings. toString
 * is used for log text, while toXML and toJSON nest each procedure's own output inside the
 * resource's output. Procedures appear in the iteration order of the map passed in. The map
 * reference is stored as given, not copied, so changes made to it later show up here.
 */
package com.nhncorp.lucy.bloc.core.module;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents one resource class of a module and its procedures, keyed by procedure name.
 */
public final class ResourceInfo {

    private final Class<?> resourceClass;

    private final ServicePath path;

    private final Map<String, ProcedureInfo> procedureInfoMap;

    private final boolean singleton;

    public ResourceInfo(Class<?> resourceClass, ServicePath path, Map<String, ProcedureInfo> procedureInfoMap,
            boolean singleton) {
        this.resourceClass = resourceClass;
        this.path = path;
        this.procedureInfoMap = procedureInfoMap;
        this.singleton = singleton;
    }

    public Class<?> getResourceClass() {
        return resourceClass;
    }

    public String getClassName() {
        return resourceClass.getName();
    }

    public ServicePath getPath() {
        return path;
    }

    public String getModuleName() {
        return path.getModuleName();
    }

    public String getResourceName() {
        return path.getResourceName();
    }

    public boolean isSingleton() {
        return singleton;
    }

    public Collection<ProcedureInfo> getProcedureInfos() {
        // Returns the map's live values view, so it reflects later changes to the map and follows
        // the map's iteration order.
        return procedureInfoMap.values();
    }

    /**
     * Returns null for an unknown procedure name.
     */
    public ProcedureInfo getProcedureInfo(String procedureName) {
        return procedureInfoMap.get(procedureName);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Gives, for example, "  Resource [m/r] a.B", followed by one line per procedure, each
        // starting with a newline and "    - ".
        builder.append("  Resource [").append(path).append("] ").append(getClassName());
        for (ProcedureInfo procedure : procedureInfoMap.values()) {
            builder.append("\n    - ").append(procedure);
        }
        return builder.toString();
    }

    /**
     * Writes one resource element at the given depth with its procedures one level deeper; the
     * output ends with a newline.
     */
    public StringBuilder toXML(StringBuilder builder, int initialDepth) throws Exception {
        ProcedureInfo.indent(builder, initialDepth);
        builder.append("<resource name=\"").append(ProcedureInfo.escapeXml(getResourceName())).append('"');
        builder.append(" class=\"").append(ProcedureInfo.escapeXml(getClassName())).append('"');
        builder.append(" singleton=\"").append(singleton).append('"');
        // With no procedures the element is self-closed, e.g. <resource name="r" class="a.B"
        // singleton="false"/>, and no closing tag is written.
        if (procedureInfoMap.isEmpty()) {
            return builder.append("/>").append('\n');
        }
        builder.append('>').append('\n');
        for (ProcedureInfo procedure : procedureInfoMap.values()) {
            // Each procedure writes itself one tab deeper and ends with its own newline, so the
            // closing tag starts on a fresh line.
            procedure.toXML(builder, initialDepth + 1);
        }
        ProcedureInfo.indent(builder, initialDepth);
        builder.append("</resource>").append('\n');
        return builder;
    }

    public StringBuilder toJSON(StringBuilder builder) throws Exception {
        builder.append('{');
        builder.append("\"rscName\":").append(ProcedureInfo.quoteJson(getResourceName())).append(',');
        builder.append("\"className\":").append(ProcedureInfo.quoteJson(getClassName())).append(',');
        builder.append("\"singleton\":").append(singleton).append(',');
        builder.append("\"prcList\":[");
        // The iterator places a comma only between items: two procedures give [{...},{...}] and
        // none gives [].
        Iterator<ProcedureInfo> iterator = procedureInfoMap.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().toJSON(builder);
            if (iterator.hasNext()) {
                builder.append(',');
            }
        }
        builder.append(']');
        builder.append('}');
        return builder;
    }
}
