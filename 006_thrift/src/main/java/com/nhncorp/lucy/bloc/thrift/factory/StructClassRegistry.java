/*
 * Maps a record schema to a generated Thrift struct class, matching keys by structure rather than
 * identity, so a schema built separately but shaped the same finds the class already registered.
 * Lookups wrap the schema in a RegistryKey whose hashCode and equals walk the schema tree.
 * Equality recurses through map, collection and record schemas, and a set of already-visited
 * schema pairs lets self-referencing records terminate.
 */
package com.nhncorp.lucy.bloc.thrift.factory;

import com.google.common.base.Objects;
import com.nhncorp.lucy.bloc.core.schema.CollectionSchema;
import com.nhncorp.lucy.bloc.core.schema.Field;
import com.nhncorp.lucy.bloc.core.schema.MapSchema;
import com.nhncorp.lucy.bloc.core.schema.RecordSchema;
import com.nhncorp.lucy.bloc.core.schema.Schema;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.TBase;

public class StructClassRegistry {
    private final Map<RegistryKey, Class<? extends TBase>> structClassMap = new HashMap<RegistryKey, Class<? extends TBase>>();

    /**
     * Returns null when no structurally equal schema has been put.
     */
    public Class<? extends TBase> get(RecordSchema schema) {
        return structClassMap.get(new RegistryKey(schema));
    }

    /**
     * A second put with an equal schema replaces the earlier class.
     */
    public void put(RecordSchema schema, Class<? extends TBase> structClass) {
        structClassMap.put(new RegistryKey(schema), structClass);
    }

    private static final class RegistryKey {
        private final RecordSchema schema;

        private RegistryKey(RecordSchema schema) {
            this.schema = schema;
        }

        /**
         * Combines the record's type with the sum of its field schemas' types; equal keys have
         * equal types at every position, so the hash stays consistent with equals, while field
         * names, orders and defaults are left to equals.
         */
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((schema == null) ? 0 : schema.getType().hashCode());
            for (Field field : schema.getFields()) {
                result += field.getSchema().getType().hashCode();
            }
            return result;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            RegistryKey other = (RegistryKey) obj;

            // A fresh history per top-level comparison, so cycles are tracked only within this one
            // walk.
            return equalsForThrift(schema, other.schema, new HashSet<SchemaPair>());
        }

        /**
         * Structural comparison: same class and type, then kind-specific checks on map key and
         * value, collection element, or each record field by position.
         */
        private static boolean equalsForThrift(Schema from, Schema to, Set<SchemaPair> history) {
            if (from == to) {
                return true;
            }

            if (!from.getClass().equals(to.getClass())) {
                return false;
            }

            if (!from.getType().equals(to.getType())) {
                return false;
            }

            // Records this exact pair before descending; if it was already present the pair is
            // mid-comparison higher up, so it is taken as equal to stop endless recursion.
            // Example: record A with a field of type A against A' with a field of type A' revisits
            // (A, A') and returns true there.
            boolean notTested = history.add(new SchemaPair(from, to));
            if (!notTested) {
                return true;
            }

            if (from instanceof MapSchema) {
                Schema fromKeySchema = ((MapSchema) from).getKey().getSchema();
                Schema toKeySchema = ((MapSchema) to).getKey().getSchema();
                if (!equalsForThrift(fromKeySchema, toKeySchema, history)) {
                    return false;
                }

                Schema fromValueSchema = ((MapSchema) from).getValue().getSchema();
                Schema toValueSchema = ((MapSchema) to).getValue().getSchema();
                return equalsForThrift(fromValueSchema, toValueSchema, history);
            }

            if (from instanceof CollectionSchema) {
                Schema fromElementSchema = ((CollectionSchema) from).getElement().getSchema();
                Schema toElementSchema = ((CollectionSchema) to).getElement().getSchema();
                return equalsForThrift(fromElementSchema, toElementSchema, history);
            }

            if (from instanceof RecordSchema) {
                List<Field> fromFields = ((RecordSchema) from).getFields();
                List<Field> toFields = ((RecordSchema) to).getFields();

                int fromFieldCount = fromFields.size();
                int toFieldCount = toFields.size();
                if (fromFieldCount != toFieldCount) {
                    return false;
                }

                // Fields are compared by position, so the same fields in a different list order
                // make the records unequal.
                for (int i = 0; i < fromFieldCount; i++) {
                    Field fromField = fromFields.get(i);
                    Field toField = toFields.get(i);

                    if (!fromField.getName().equals(toField.getName())) {
                        return false;
                    }

                    if (fromField.getOrder() != toField.getOrder()) {
                        return false;
                    }

                    // Objects.equal treats two null defaults as equal.
                    if (!Objects.equal(fromField.getDefaultValue(), toField.getDefaultValue())) {
                        return false;
                    }

                    if (fromField.isRequired() != toField.isRequired()) {
                        return false;
                    }

                    if (!equalsForThrift(fromField.getSchema(), toField.getSchema(), history)) {
                        return false;
                    }
                }

                return true;
            }

            // Any other schema kind reaching here is a different instance, so it does not match.
            return false;
        }

        /**
         * Pair compared by reference identity in both hashCode and equals, so history tracking
         * does not depend on how Schema defines equality and cannot itself recurse.
         */
        private static final class SchemaPair {
            private final Schema from;
            private final Schema to;

            private SchemaPair(Schema from, Schema to) {
                this.from = from;
                this.to = to;
            }

            public int hashCode() {
                final int prime = 31;
                int result = 1;
                result = prime * result + System.identityHashCode(from);
                result = prime * result + System.identityHashCode(to);
                return result;
            }

            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj == null) {
                    return false;
                }
                if (getClass() != obj.getClass()) {
                    return false;
                }
                SchemaPair other = (SchemaPair) obj;
                return from == other.from && to == other.to;
            }
        }
    }
}
