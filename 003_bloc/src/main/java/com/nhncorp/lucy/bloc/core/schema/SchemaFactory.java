/*
 * Turns Java reflection types into Schema objects: known value classes map to the shared constants
 * in Schema, lists, arrays and maps become collection or map schemas built from their element
 * types, and any other class becomes a record schema built from its bean getters and setters.
 * getSchema(Type) dispatches on the kind of reflection type, and the overloads call each other to
 * resolve element, key, value and property types. Record schemas are cached per class and type
 * arguments in a cache owned by each factory instance. That cache also resolves recursive types:
 * while a class is being built, lookups of it get a placeholder, which is swapped for the finished
 * schema once the build ends.
 */
package com.nhncorp.lucy.bloc.core.schema;

import com.nhncorp.lucy.bloc.Constants;
import com.nhncorp.lucy.bloc.core.clazz.BeanMetadata;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SchemaFactory {
    /**
     * Holds finished record schemas and the state of builds in progress, kept in plain collections
     * with no locking.
     */
    private final ModelSchemaCache modelSchemaCache;

    public SchemaFactory() {
        this.modelSchemaCache = new ModelSchemaCache();
    }

    /**
     * Dispatches on the five reflection Type kinds; any other implementation of Type, or null,
     * matches no branch and reaches the exception.
     */
    public Schema getSchema(Type type) {
        if (type instanceof Class) {
            return getSchema((Class<?>) type);
        } else if (type instanceof ParameterizedType) {
            return getSchema((ParameterizedType) type);
        } else if (type instanceof TypeVariable) {
            return getSchema((TypeVariable<?>) type);
        } else if (type instanceof GenericArrayType) {
            return getSchema((GenericArrayType) type);
        } else if (type instanceof WildcardType) {
            return getSchema((WildcardType) type);
        }

        throw new IllegalArgumentException("Unexpected Type: " + type);
    }

    /**
     * Wildcards and type variables carry no concrete class here, so both resolve to UNKNOWN; for
     * example, List<?> gets a list schema whose element is UNKNOWN.
     */
    public Schema getSchema(WildcardType type) {
        return Schema.UNKNOWN;
    }

    public Schema getSchema(TypeVariable<?> type) {
        return Schema.UNKNOWN;
    }

    public Schema getSchema(GenericArrayType type) {
        // arrayType is not a Class
        Type componentType = type.getGenericComponentType();

        // The array class is rebuilt from the component schema's type. For List<String>[], the
        // component schema has type List, so the result is List[].class; for T[], the component is
        // UNKNOWN with type Object, which gives Object[].class.
        Schema componentSchema = getSchema(componentType);
        Class<?> clazz = Array.newInstance(componentSchema.getType(), 0).getClass();
        CollectionSchemaBuilder builder = new CollectionSchemaBuilder(clazz);
        builder.element().schema(componentSchema).done();
        return builder.build();
    }

    public Schema getSchema(ParameterizedType type) {
        Class<?> rawType = (Class<?>) type.getRawType();

        // Any List subtype is reduced to a schema typed as List itself, so ArrayList<String> and
        // List<String> give the same shape; only the first type argument is read.
        if (List.class.isAssignableFrom(rawType)) {
            Type elementType = type.getActualTypeArguments()[0];
            Schema elementSchema = getSchema(elementType);
            CollectionSchemaBuilder builder = new CollectionSchemaBuilder(List.class);
            builder.element().schema(elementSchema).done();
            return builder.build();
        } else if (Map.class.isAssignableFrom(rawType)) {
            Type keyType = type.getActualTypeArguments()[0];
            Type valueType = type.getActualTypeArguments()[1];
            Schema keySchema = getSchema(keyType);
            Schema valueSchema = getSchema(valueType);
            return new MapSchemaBuilder().key().schema(keySchema).done().value().schema(valueSchema).done().build();
        }

        // Other generic classes become record schemas keyed by both the raw class and the actual
        // arguments, so Box<String> and Box<Integer> are cached and built separately.
        return getModelSchema(rawType, type.getActualTypeArguments());
    }

    /**
     * The checks run in a fixed order: exact value classes first, then List and Map subtypes, then
     * arrays, then the remaining exact value classes, and finally a record schema for everything
     * else.
     */
    public Schema getSchema(Class<?> type) {
        if (String.class.equals(type)) {
            return Schema.STRING;
        }

        if (boolean.class.equals(type)) {
            return Schema.BOOLEAN;
        } else if (byte.class.equals(type)) {
            return Schema.BYTE;
        } else if (char.class.equals(type)) {
            return Schema.CHARACTER;
        } else if (short.class.equals(type)) {
            return Schema.SHORT;
        } else if (int.class.equals(type)) {
            return Schema.INTEGER;
        } else if (long.class.equals(type)) {
            return Schema.LONG;
        } else if (float.class.equals(type)) {
            return Schema.FLOAT;
        } else if (double.class.equals(type)) {
            return Schema.DOUBLE;
        } else if (void.class.equals(type)) {
            return Schema.VOID;
        } else if (Boolean.class.equals(type)) {
            return Schema.BOOLEAN_WRAPPER;
        } else if (Byte.class.equals(type)) {
            return Schema.BYTE_WRAPPER;
        } else if (Character.class.equals(type)) {
            return Schema.CHARACTER_WRAPPER;
        } else if (Short.class.equals(type)) {
            return Schema.SHORT_WRAPPER;
        } else if (Integer.class.equals(type)) {
            return Schema.INTEGER_WRAPPER;
        } else if (Long.class.equals(type)) {
            return Schema.LONG_WRAPPER;
        } else if (Float.class.equals(type)) {
            return Schema.FLOAT_WRAPPER;
        } else if (Double.class.equals(type)) {
            return Schema.DOUBLE_WRAPPER;
        } else if (Void.class.equals(type)) {
            return Schema.VOID_WRAPPER;
        } else if (Object.class.equals(type)) {
            return Schema.UNKNOWN;
        }

        // A raw List or Map class gives no element information, so its element, key and value
        // schemas are UNKNOWN.
        if (List.class.isAssignableFrom(type)) {
            CollectionSchemaBuilder builder = new CollectionSchemaBuilder(List.class);
            builder.element().schema(Schema.UNKNOWN).done();
            return builder.build();
        } else if (Map.class.isAssignableFrom(type)) {
            return new MapSchemaBuilder().key().schema(Schema.UNKNOWN).done().value().schema(Schema.UNKNOWN).done()
                    .build();
        }

        if (type.isArray()) {
            // byte[] is kept as binary data rather than a collection of bytes. Any other array
            // becomes a collection schema typed as the array class itself; for example, int[] gets
            // INTEGER as its element schema.
            if (type.getComponentType().equals(byte.class)) {
                return Schema.BYTE_ARRAY;
            } else {
                Class<?> componentType = type.getComponentType();
                Schema componentSchema = getSchema(componentType);
                CollectionSchemaBuilder builder = new CollectionSchemaBuilder(type);
                builder.element().schema(componentSchema).done();
                return builder.build();
            }
        }

        // The NotSpecified marker class from Constants maps to UNKNOWN.
        if (type.equals(Constants.NotSpecified.class)) {
            return Schema.UNKNOWN;
        }

        // These checks use exact equality, so a subclass such as GregorianCalendar or
        // java.sql.Timestamp is not matched here and falls through to getModelSchema.
        if (type.equals(BigInteger.class)) {
            return Schema.BIG_INTEGER;
        } else if (type.equals(BigDecimal.class)) {
            return Schema.BIG_DECIMAL;
        } else if (type.equals(Calendar.class)) {
            return Schema.CALENDAR;
        } else if (type.equals(Date.class)) {
            return Schema.DATE;
        } else if (type.equals(InputStream.class)) {
            return Schema.INPUT_STREAM;
        }

        // Called with no type arguments, so a generic class reached as a raw Class has all its
        // type variables resolved to UNKNOWN.
        return getModelSchema(type);
    }

    /**
     * Looks in the cache, then builds on a miss. startBuild must run before buildModelSchema so
     * that a recursive reference to the same key finds the placeholder instead of recursing
     * forever. If the build throws, schema stays null, and the finally block undoes startBuild
     * before the exception propagates, so finishBuild is reached only with a built schema.
     */
    public RecordSchema getModelSchema(Class<?> type, Type... typeArguments) {
        ModelSchemaCacheKey cacheKey = new ModelSchemaCacheKey(type, typeArguments);
        RecordSchema schema = modelSchemaCache.get(cacheKey);
        if (schema == null) {
            modelSchemaCache.startBuild(cacheKey);
            try {
                schema = buildModelSchema(type, typeArguments);
            } finally {
                if (schema == null) {
                    modelSchemaCache.abortBuild(cacheKey);
                }
            }
            modelSchemaCache.finishBuild(cacheKey, schema);
        }
        return schema;
    }

    private RecordSchema buildModelSchema(Class<?> type, Type... typeArguments) {
        // Type variables are mapped by name to the schemas of the actual arguments, matched by
        // index; with no arguments, every variable maps to UNKNOWN.
        Map<String, Schema> typeVariableSchemaMap = new HashMap<String, Schema>();
        TypeVariable<?>[] typeVariables = type.getTypeParameters();

        for (int i = 0; i < typeVariables.length; i++) {
            TypeVariable<?> var = typeVariables[i];
            Schema schema;

            if (typeArguments.length == 0) {
                schema = Schema.UNKNOWN;
            } else {
                Type actualType = typeArguments[i];
                schema = getSchema(actualType);
            }
            typeVariableSchemaMap.put(var.getName(), schema);
        }

        // Readable properties are added first, each paired with its setter when one exists.
        // Writable-only properties follow in a second pass, and the processed set keeps paired
        // properties from being added twice.
        BeanMetadata metadata = BeanMetadata.of(type);
        RecordSchemaBuilder builder = new RecordSchemaBuilder(type);

        Set<String> processed = new HashSet<String>();
        // build fields

        for (Map.Entry<String, BeanMetadata.ReadableProperty> entry : metadata.getReadableProperties().entrySet()) {
            String name = entry.getKey();
            Method getter = entry.getValue().getGetter();

            // Field schemas come from the getter's generic return type, so a property of type
            // List<Address> recurses through the list case into getModelSchema for Address.
            Type fieldType = getter.getGenericReturnType();
            Schema schema = getSchema(fieldType);

            BeanMetadata.WritableProperty writableProperty = metadata.getWritableProperty(name);

            if (writableProperty != null) {
                Method setter = writableProperty.getSetter();
                Type paramType = setter.getGenericParameterTypes()[0];
                // The setter's parameter must equal the getter's return type exactly, generics
                // included; for example, getTags returning List<String> with setTags(List<Object>)
                // throws.
                if (!paramType.equals(fieldType)) {
                    throw new IllegalArgumentException("Getter and setter type mismatch. field: " + name + ", getter: "
                            + getter + ", setter: " + setter);
                }
                builder.newField(name).schema(schema).getter(new ReflectionGetter(getter))
                        .setter(new ReflectionSetter(setter)).done();
                processed.add(name);
            } else {
                // Read-only property, registered with its getter only.
                builder.newField(name).schema(schema).getter(new ReflectionGetter(getter)).done();
            }
        }

        for (Map.Entry<String, BeanMetadata.WritableProperty> entry : metadata.getWritableProperties().entrySet()) {
            String name = entry.getKey();
            if (processed.contains(name)) {
                continue;
            }

            Method setter = entry.getValue().getSetter();
            Type fieldType = setter.getGenericParameterTypes()[0];
            Schema schema = getSchema(fieldType);

            // Write-only property, typed from the setter's single parameter.
            builder.newField(name).schema(schema).setter(new ReflectionSetter(setter)).done();
        }

        return builder.build();
    }

    /**
     * Cache that handles cycles. cache holds finished schemas plus placeholders for keys being
     * built, inProgressStack holds the keys being built with the innermost first, and referenceMap
     * records, for each key in progress, which keys picked up its placeholder.
     */
    private static class ModelSchemaCache {
        private final Map<ModelSchemaCacheKey, RecordSchema> cache;
        private final Deque<ModelSchemaCacheKey> inProgressStack;
        private final Map<ModelSchemaCacheKey, Set<ModelSchemaCacheKey>> referenceMap;

        public ModelSchemaCache() {
            this.cache = new HashMap<ModelSchemaCacheKey, RecordSchema>();
            this.inProgressStack = new ArrayDeque<ModelSchemaCacheKey>();
            this.referenceMap = new HashMap<ModelSchemaCacheKey, Set<ModelSchemaCacheKey>>();
        }

        /**
         * When a placeholder is returned during a build, the key at the top of the stack is noted
         * as holding a reference to it, so finishBuild can patch that schema later. For example,
         * building A pushes A; A's field of type B pushes B; B's field of type A gets A's
         * placeholder, and B is recorded under A.
         */
        public RecordSchema get(ModelSchemaCacheKey key) {
            RecordSchema schema = cache.get(key);
            if (schema == null) {
                return null;
            }

            if (schema instanceof PlaceHolder && !inProgressStack.isEmpty()) {
                ModelSchemaCacheKey current = inProgressStack.peekFirst();
                Set<ModelSchemaCacheKey> references = referenceMap.get(key);
                references.add(current);
            }

            return schema;
        }

        /**
         * Pushes the key, installs a placeholder for lookups made during the build, and opens an
         * empty reference set; each call is paired with exactly one finishBuild or abortBuild,
         * which pops it.
         */
        public void startBuild(ModelSchemaCacheKey key) {
            inProgressStack.push(key);
            cache.put(key, new PlaceHolder(key));
            referenceMap.put(key, new HashSet<ModelSchemaCacheKey>());
        }

        /**
         * Undoes startBuild. The popped top is this key, because any nested builds have already
         * finished or aborted.
         */
        private void abortBuild(ModelSchemaCacheKey key) {
            inProgressStack.pop();
            cache.remove(key);
            referenceMap.remove(key);
        }

        /**
         * Replaces the placeholder with the finished schema, then walks every key that picked up
         * the placeholder and calls replace on that key's schema to swap in the real one.
         * Continuing the example: when A finishes, B's finished schema is fetched from the cache
         * and given replace(placeholder, A). A self-reference, where A holds A, is patched on the
         * new schema directly.
         */
        public void finishBuild(ModelSchemaCacheKey key, RecordSchema schema) {
            inProgressStack.pop();

            Schema placeHolder = cache.put(key, schema);
            Set<ModelSchemaCacheKey> references = referenceMap.remove(key);

            for (ModelSchemaCacheKey reference : references) {
                RecordSchema referenceSchema;
                if (reference.equals(key)) {
                    referenceSchema = schema;
                } else {
                    referenceSchema = cache.get(reference);
                }

                referenceSchema.replace(placeHolder, schema);
            }
        }
    }

    /**
     * Equality covers the class and each element of the type-argument array, so a raw lookup with
     * no arguments and a parameterized lookup are different keys.
     */
    private static class ModelSchemaCacheKey {
        private final Class<?> type;
        private final Type[] typeArguments;

        public ModelSchemaCacheKey(Class<?> type, Type[] typeArguments) {
            this.type = type;
            this.typeArguments = typeArguments;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + type.hashCode();
            result = prime * result + Arrays.hashCode(typeArguments);
            return result;
        }

        @Override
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
            ModelSchemaCacheKey other = (ModelSchemaCacheKey) obj;
            if (!type.equals(other.type)) {
                return false;
            }
            if (!Arrays.equals(typeArguments, other.typeArguments)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "ModelSchemaCacheKey [type=" + type + ", typeArguments=" + Arrays.toString(typeArguments) + "]";
        }

    }

    /**
     * Temporary record stored in the cache while its class is being built. It describes the target
     * class but exposes no fields, and two placeholders are equal when their cache keys are equal.
     */
    private static final class PlaceHolder extends RecordSchema {
        private final ModelSchemaCacheKey cacheKey;

        public PlaceHolder(ModelSchemaCacheKey cacheKey) {
            super(cacheKey.type, Collections.emptyMap());
            this.cacheKey = cacheKey;
        }

        @Override
        public Collection<Field> getSettableFields() {
            return Collections.emptyList();
        }

        @Override
        public Collection<Field> getGettableFields() {
            return Collections.emptyList();
        }

        @Override
        public int hashCode() {
            return cacheKey.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (this == obj) {
                return true;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }

            PlaceHolder other = (PlaceHolder) obj;
            return this.cacheKey.equals(other.cacheKey);
        }
    }
}
