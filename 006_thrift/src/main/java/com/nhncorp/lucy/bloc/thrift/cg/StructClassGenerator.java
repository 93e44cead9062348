/*
 * Builds, with ASM, a Thrift struct class that mirrors one user record type, defines it through a
 * DefiningClassLoader and returns it as a TBase subclass. generate first emits the companion
 * _Fields enum and the standard and tuple scheme classes with their factories, then
 * generateStructClass writes the struct itself: static descriptors and metadata, per-field
 * accessors, enum-keyed reflective access, equality, ordering, validation, Java serialization
 * hooks and the toUserType/fromUserType conversions. Every emitting helper writes into the shared
 * ClassWriter held in cw, so they only work between its creation in generateStructClass and its
 * visitEnd. Primitive fields record presence in a BitSet slot given by their position among
 * primitive fields, while reference fields count as set whenever they are non-null.
 */
package com.nhncorp.lucy.bloc.thrift.cg;

import static org.objectweb.asm.Type.getMethodDescriptor;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.clazz.AsmType;
import com.nhncorp.lucy.bloc.core.clazz.BlocClassWriter;
import com.nhncorp.lucy.bloc.core.clazz.CodeGenUtils;
import com.nhncorp.lucy.bloc.core.clazz.DefiningClassLoader;
import com.nhncorp.lucy.bloc.core.clazz.TypeUtils;
import com.nhncorp.lucy.bloc.core.schema.ArraySchema;
import com.nhncorp.lucy.bloc.core.schema.CollectionSchema;
import com.nhncorp.lucy.bloc.core.schema.MapRecordSchema;
import com.nhncorp.lucy.bloc.core.schema.MapSchema;
import com.nhncorp.lucy.bloc.core.schema.RecordSchema;
import com.nhncorp.lucy.bloc.core.schema.Schema;
import com.nhncorp.lucy.bloc.core.util.BinaryUtils;
import com.nhncorp.lucy.bloc.core.util.NameUtils;
import com.nhncorp.lucy.bloc.core.util.PropertyUtils;
import com.nhncorp.lucy.bloc.thrift.ThriftMetaData;
import com.nhncorp.lucy.bloc.thrift.ThriftUtils;
import com.nhncorp.lucy.bloc.thrift.factory.ClassNaming;
import com.nhncorp.lucy.bloc.thrift.factory.StructField;
import com.nhncorp.lucy.bloc.thrift.factory.StructInfo;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Implements Opcodes so the JVM opcode and access-flag constants can be used unqualified; all
 * state comes from the constructor, so one instance is bound to one struct and one user schema.
 */
public class StructClassGenerator implements Opcodes {

    /**
     * User-side record schema: its Java type fixes the toUserType/fromUserType signatures and the
     * superclass choice, and a MapRecordSchema switches both conversions to the Map-based
     * variants.
     */
    private final RecordSchema schema;
    /**
     * Source of the field list; the iteration order of getFields fixes the switch case numbers
     * (position plus one) and the presence-bit index of each primitive field.
     */
    private final StructInfo structInfo;
    /**
     * Receives every class this generator defines and is also handed to BlocClassWriter and to the
     * equality helper, so types generated earlier can be resolved while the struct is written.
     */
    private final DefiningClassLoader classLoader;
    /**
     * Dotted binary name, used only for defineClass; the internal and descriptor forms below are
     * derived from the same Type so all three stay consistent.
     */
    private final String generatedClassName;
    /**
     * Slash-separated name used as owner operand for every GETFIELD, PUTFIELD and INVOKE emitted
     * against the struct itself.
     */
    private final String generatedClassInternalName;
    /**
     * Descriptor form, used in local variable tables and in the copy constructor, deepCopy and
     * typed compareTo signatures.
     */
    private final String generatedClassDescriptor;
    /**
     * Also pushed as a class literal in the static initializer when the metadata map is
     * registered.
     */
    private final Type generatedType;
    /**
     * Type of the _Fields enum generated by FieldEnumGenerator; its values and ordinals feed the
     * switch table and the reflective accessors.
     */
    private final Type _fieldsEnumType;
    /**
     * Supplies the names of the nested scheme classes, the presence BitSet field and the cached
     * switch-table field and method.
     */
    private final ClassNaming.StructNaming structNaming;
    /**
     * True when the struct extends TException instead of Object; both constructors must call the
     * matching superclass constructor.
     */
    private final boolean exception;

    /**
     * Created anew by generateStructClass; every method*, declare* and switchTable helper writes
     * through it and fails if called before it is set.
     */
    private ClassWriter cw;

    /**
     * Only computes names and types; no bytecode is written until generate runs.
     */
    public StructClassGenerator(StructInfo structInfo, RecordSchema schema, ClassNaming naming, DefiningClassLoader classLoader) {
        this.structInfo = structInfo;
        this.schema = schema;
        this.classLoader = classLoader;

        // Inner-class instantiation on the naming object, so every derived name is scoped to the
        // supplied ClassNaming.
        this.structNaming = naming.new StructNaming(structInfo.getName());
        this.generatedClassInternalName = structNaming.structClassInternalName();
        this.generatedType = Type.getObjectType(generatedClassInternalName);
        this.generatedClassName = generatedType.getClassName();
        this.generatedClassDescriptor = generatedType.getDescriptor();
        this._fieldsEnumType = Type.getObjectType(structNaming._fieldsEnumInternalName());
        // The user type is tested, not the struct: a user type such as a RuntimeException subclass
        // turns on exception, and the struct then extends TException so it can be thrown.
        this.exception = Throwable.class.isAssignableFrom(schema.getType());
    }

    /**
     * Defines the helper classes before the struct because the struct's bytecode names each of
     * them, and the struct is written and checked with the same class loader that must already
     * hold them.
     */
    public Class<? extends TBase> generate() throws BlocException {
        new FieldEnumGenerator(_fieldsEnumType, generatedClassInternalName, structInfo, classLoader).generate();
        new StandardSchemeClassGenerator(structInfo, generatedType, structNaming, classLoader).generate();
        new StandardSchemeFactoryClassGenerator(structNaming, classLoader).generate();
        new TupleSchemeClassGenerator(structInfo, generatedType, structNaming, classLoader).generate();
        new TupleSchemeFactoryClassGenerator(structNaming, classLoader).generate();
        return generateStructClass();
    }

    /**
     * Writes, defines and checks the struct class in a fixed order: class header, fields, static
     * initializer, constructors, per-field accessors, then the TBase methods, user conversions and
     * bridges.
     */
    private Class<? extends TBase> generateStructClass() throws BlocException {
        // COMPUTE_FRAMES makes ASM compute stack map frames and maximum sizes, which is why most
        // methods here close with visitMaxs(0, 0).
        this.cw = new BlocClassWriter(ClassWriter.COMPUTE_FRAMES, classLoader);
        // A Throwable user type yields a TException superclass so the struct can be thrown; all
        // other structs extend Object.
        String superClass = exception ? AsmType.of(TException.class).getInternalName() : "java/lang/Object";

        // Class header at Java 7 format; the generic signature declares TBase parameterised with
        // the struct and its $_Fields enum, plus Serializable and Cloneable.
        cw.visit(V1_7, ACC_PUBLIC + ACC_SUPER, generatedClassInternalName, "Ljava/lang/Object;Lorg/apache/thrift/TBase<L" + generatedClassInternalName
                + ";L" + generatedClassInternalName + "$_Fields;>;Ljava/io/Serializable;Ljava/lang/Cloneable;", superClass,
                new String[] { "org/apache/thrift/TBase", "java/io/Serializable", "java/lang/Cloneable" });

        declareInnerClasses();
        declareFieldDescriptors();
        declareSchemeMap();
        declareFields();
        declarePrimitiveIsSetIndex();
        declareIsSetBitVector();
        declareMetaDataMap();
        declareSyntheticFields();
        staticInitializer();
        defaultConstructor();
        copyConstructor();
        methodDeepCopy();
        // Counts primitive fields in getFields order; for fields [name String, age int, score
        // double], age gets index 0 and score index 1, and the unsetter, isSet and setIsSet of
        // each field share that same index.
        int primitiveIndex = 0;
        for (StructField field : structInfo.getFields()) {
            methodGetter(field);
            // The primitive/reference split decides how presence is kept: a BitSet bit for
            // primitives, nullness for references.
            if (field.getMetadata().getJavaClass().isPrimitive()) {
                methodPrimitiveSetter(field);
                methodPrimitiveUnsetter(field, primitiveIndex);
                methodPrimitiveIsSet(field, primitiveIndex);
                methodSetPrimitiveIsSet(field, primitiveIndex);
                primitiveIndex++;
            } else {
                methodReferenceSetter(field);
                methodReferenceUnsetter(field);
                methodReferenceIsSet(field);
                methodSetReferenceIsSet(field);
            }
        }
        // These reflective methods map a _Fields constant to a case number through the
        // switch-table method emitted at the very end by switchTable.
        methodSetFieldValue();
        methodGetFieldValue();
        methodIsSet();
        methodEquals();
        methodHashCode();
        methodEqualsStructClass();
        methodCompareTo();
        methodFieldForId();
        methodRead();
        methodWrite();
        methodValidate();
        methodWriteObject();
        methodReadObject();
        methodToUserType();
        methodFromUserType();
        // Bridges added after the typed methods they forward to, matching the erased TBase and
        // Comparable signatures.
        bridgeMethods();
        switchTable();

        cw.visitEnd();

        // toByteArray is where ASM computes the frames, so frame errors surface here rather than
        // while methods are visited.
        byte[] bytes = cw.toByteArray();

        Class<? extends TBase> generatedClass = classLoader.defineClass(generatedClassName, bytes);

        // Runs after defineClass, so the struct class is already defined in the loader when the
        // bytes are checked.
        CodeGenUtils.verifyByteCode(bytes, classLoader);

        return generatedClass;
    }

    /**
     * Picks the conversion back to the user type: a Map for MapRecordSchema, otherwise an instance
     * of the user class built through its setters.
     */
    private void methodToUserType() {
        if (schema instanceof MapRecordSchema) {
            methodToUserMap();
        } else {
            methodToUserModel();
        }
    }

    /**
     * Emits toUserType returning a HashMap keyed by field name; the return type in the descriptor
     * is still taken from the schema's Java type.
     */
    private void methodToUserMap() {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "toUserType", getMethodDescriptor(AsmType.of(schema.getType())), null, null);
        mv.visitCode();
        Label labelStart = new Label();
        mv.visitLabel(labelStart);

        // The result map lives in local slot 1, since slot 0 holds this; conversion scratch slots
        // therefore start at 2.
        mv.visitTypeInsn(NEW, "java/util/HashMap");
        mv.visitInsn(DUP);
        mv.visitMethodInsn(INVOKESPECIAL, "java/util/HashMap", "<init>", "()V");
        mv.visitVarInsn(ASTORE, 1);

        Label labelBody = new Label();
        mv.visitLabel(labelBody);

        // No isSet check is made, so every field is put: an unset reference field becomes a null
        // entry and an unset primitive contributes whatever value it currently holds.
        for (StructField field : structInfo.getFields()) {
            mv.visitVarInsn(ALOAD, 1);
            // Stack before conversion: map, key string, field value; only the value is
            // transformed, leaving map and key below it for Map.put.
            mv.visitLdcInsn(field.getName());
            mv.visitVarInsn(ALOAD, 0);
            mv.visitFieldInsn(GETFIELD, generatedClassInternalName, field.getName(), field.getMetadata().getJavaType().getDescriptor());

            // Primitives are boxed first because convertToUserType and Map.put both work on
            // references.
            if (field.getMetadata().getJavaClass().isPrimitive()) {
                CodeGenUtils.box(mv, field.getMetadata().getJavaClass());
            }

            convertToUserType(mv, field.getSchema(), field.getMetadata(), 2);
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
            // Discards the previous mapping that Map.put returns so the stack is empty at each
            // field boundary.
            mv.visitInsn(POP);
        }

        Label labelReturn = new Label();
        mv.visitLabel(labelReturn);

        mv.visitVarInsn(ALOAD, 1);
        mv.visitInsn(ARETURN);
        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);
        // Debug-only local variable table entries; scopes end at labelReturn, just before the
        // return value is loaded.
        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelStart, labelReturn, 0);
        mv.visitLocalVariable("struct", "Ljava/util/Map;", "Ljava/util/Map<Ljava/lang/String;Ljava/lang/Object;>;", labelBody, labelReturn, 1);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits code that takes one Thrift-side value from the top of the stack and leaves its
     * user-side form in its place; stackFrom is the first free local slot, and nested calls
     * receive higher slots so their scratch variables never overlap the caller's.
     */
    private void convertToUserType(MethodVisitor mv, Schema schema, ThriftMetaData metadata, int stackFrom) {
        // When the schema holds no type that needs conversion nothing is emitted and the value
        // passes through unchanged, so the caller's following instruction consumes the raw Thrift
        // value.
        if (!ThriftUtils.containsUnsupportedType(schema)) {
            return;
        }
        LocalVariableIndexManager variableIndex = new LocalVariableIndexManager(stackFrom);

        // valueAt keeps the checked value for branches that discard the stack copy and reload it,
        // such as Calendar and Date.
        int valueAt = variableIndex.nextSingle();

        Label labelCast = new Label();
        mv.visitLabel(labelCast);
        // Casts to the Thrift wrapper or container type, stores it, then tests for null; a null
        // value skips all conversion and leaves null on the stack at labelEnd.
        mv.visitTypeInsn(CHECKCAST, metadata.getJavaObjectType().getInternalName());
        mv.visitVarInsn(ASTORE, valueAt);
        mv.visitVarInsn(ALOAD, valueAt);
        Label labelNonNull = new Label();
        mv.visitJumpInsn(IFNONNULL, labelNonNull);
        // Both the null path and every conversion branch leave exactly one reference on the stack
        // when they meet at labelEnd, which keeps the computed frames consistent.
        mv.visitInsn(ACONST_NULL);
        Label labelEnd = new Label();
        mv.visitJumpInsn(GOTO, labelEnd);
        mv.visitLabel(labelNonNull);
        mv.visitVarInsn(ALOAD, valueAt);

        // A nested record is converted by calling the nested struct's own generated toUserType, so
        // conversion recurses through struct classes rather than through this generator.
        if (schema instanceof RecordSchema) {
            Type userFieldType = AsmType.of(schema.getType());
            mv.visitMethodInsn(INVOKEVIRTUAL, metadata.getJavaObjectType().getInternalName(), "toUserType", getMethodDescriptor(userFieldType));
        } else if (schema instanceof CollectionSchema) {
            // Thrift collections are Lists here; the element metadata describes the Thrift side
            // and the element schema the user side.
            ThriftMetaData srcElementMetadata = ((ThriftMetaData.ThriftListMetaData) metadata).getElementMetaData();
            Schema targetElementSchema = ((CollectionSchema) schema).getElement().getSchema();
            Class<?> targetElementClass = targetElementSchema.getType();
            // Primitive user arrays such as int[] cannot be produced by List.toArray, so they get
            // a separate index-based loop that casts and stores each element.
            boolean isPrimitiveArray = schema instanceof ArraySchema && targetElementClass.isPrimitive();

            if (isPrimitiveArray) {
                // Three scratch slots: the source list, the running index and the new array.
                int sourceAt = variableIndex.nextSingle();
                int indexAt = variableIndex.nextSingle();
                int arrayAt = variableIndex.nextSingle();
                // Stack trace: list duplicated, one copy saved to sourceAt, the other consumed by
                // size; the size goes to indexAt and also sizes the new primitive array.
                mv.visitInsn(DUP);
                mv.visitVarInsn(ASTORE, sourceAt);

                mv.visitMethodInsn(INVOKEINTERFACE, "java/util/List", "size", "()I");
                mv.visitVarInsn(ISTORE, indexAt);
                Label labelLoopStart = new Label();
                mv.visitLabel(labelLoopStart);
                mv.visitVarInsn(ILOAD, indexAt);
                // The array element kind comes from CodeGenUtils.arrayElementType for the target
                // primitive class, for example int for an int[] schema.
                mv.visitIntInsn(NEWARRAY, CodeGenUtils.arrayElementType(targetElementClass));
                mv.visitVarInsn(ASTORE, arrayAt);

                Label labelLoopCheck = new Label();
                mv.visitLabel(labelLoopCheck);
                // The index starts at the size and is decremented before the first test, so it
                // walks from size minus one down to zero; a three-element list fills slots 2, 1,
                // 0, and an empty list drops to -1 and skips the loop, returning an empty array.
                mv.visitIincInsn(indexAt, -1);
                Label labelLoopCondition = new Label();
                mv.visitJumpInsn(GOTO, labelLoopCondition);

                Label labelLoopBody = new Label();
                mv.visitLabel(labelLoopBody);
                // Stack for the store: array, index, then the converted element; the element is
                // cast from its Thrift wrapper class to the primitive target by CodeGenUtils.cast.
                mv.visitVarInsn(ALOAD, arrayAt);
                mv.visitVarInsn(ILOAD, indexAt);
                mv.visitVarInsn(ALOAD, sourceAt);
                mv.visitVarInsn(ILOAD, indexAt);
                mv.visitMethodInsn(INVOKEINTERFACE, "java/util/List", "get", "(I)Ljava/lang/Object;");
                mv.visitTypeInsn(CHECKCAST, srcElementMetadata.getJavaObjectType().getInternalName());
                CodeGenUtils.cast(mv, srcElementMetadata.getJavaObjectClass(), targetElementClass);
                mv.visitInsn(CodeGenUtils.arrayStoreOpCodeFor(targetElementClass));

                Label labelLoopIncrement = new Label();
                mv.visitLabel(labelLoopIncrement);
                mv.visitIincInsn(indexAt, -1);
                mv.visitLabel(labelLoopCondition);
                mv.visitVarInsn(ILOAD, indexAt);
                // Loops while the index is still zero or more.
                mv.visitJumpInsn(IFGE, labelLoopBody);

                // The filled array replaces the original list as the branch's result.
                mv.visitVarInsn(ALOAD, arrayAt);
            } else {
                // Non-primitive targets are rebuilt element by element into a new ArrayList,
                // converting each element recursively.
                int listAt = variableIndex.nextSingle();
                int iteratorAt = variableIndex.nextSingle();
                // The list on the stack is consumed here; only the iterator is kept, in
                // iteratorAt.
                mv.visitMethodInsn(INVOKEINTERFACE, "java/util/List", "iterator", "()Ljava/util/Iterator;");
                mv.visitVarInsn(ASTORE, iteratorAt);

                Label labelListStart = new Label();
                mv.visitLabel(labelListStart);
                mv.visitTypeInsn(NEW, "java/util/ArrayList");
                mv.visitInsn(DUP);
                mv.visitMethodInsn(INVOKESPECIAL, "java/util/ArrayList", "<init>", "()V");
                mv.visitVarInsn(ASTORE, listAt);

                Label labelLoopCondition = new Label();
                mv.visitJumpInsn(GOTO, labelLoopCondition);

                Label labelLoopBody = new Label();
                mv.visitLabel(labelLoopBody);
                // The new list is loaded beneath the element so List.add finds its receiver once
                // the element conversion is done.
                mv.visitVarInsn(ALOAD, listAt);
                mv.visitVarInsn(ALOAD, iteratorAt);
                mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Iterator", "next", "()Ljava/lang/Object;");
                // The nested conversion gets a fresh stackFrom past this level's slots, so its own
                // scratch variables cannot overwrite listAt or iteratorAt.
                convertToUserType(mv, targetElementSchema, srcElementMetadata, variableIndex.nextSingle());
                Label labelAdd = new Label();
                mv.visitLabel(labelAdd);
                mv.visitMethodInsn(INVOKEINTERFACE, "java/util/List", "add", "(Ljava/lang/Object;)Z");
                mv.visitInsn(POP);

                mv.visitLabel(labelLoopCondition);
                mv.visitVarInsn(ALOAD, iteratorAt);
                mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Iterator", "hasNext", "()Z");
                mv.visitJumpInsn(IFNE, labelLoopBody);

                Label labelListEnd = new Label();
                mv.visitLabel(labelListEnd);

                // The converted list is pushed as the result; for arrays this same reference
                // becomes the receiver of toArray below.
                mv.visitVarInsn(ALOAD, listAt);

                // Stack trace for arrays: list, list; size consumes the top copy, ANEWARRAY of the
                // element class sizes the argument, toArray fills it, and the result is cast to
                // the schema's array type, for example String[].
                if (schema instanceof ArraySchema) {
                    mv.visitVarInsn(ALOAD, listAt);
                    mv.visitMethodInsn(INVOKEINTERFACE, "java/util/List", "size", "()I");
                    mv.visitTypeInsn(ANEWARRAY, AsmType.of(targetElementClass).getInternalName());
                    mv.visitMethodInsn(INVOKEINTERFACE, "java/util/List", "toArray", "([Ljava/lang/Object;)[Ljava/lang/Object;");

                    mv.visitTypeInsn(CHECKCAST, AsmType.of(schema.getType()).getInternalName());
                }
            }
        } else if (schema instanceof MapSchema) {
            // Four slots: the new map, the entry iterator, the current entry, and the start index
            // for key and value conversion.
            int mapAt = variableIndex.nextSingle();
            int iteratorAt = variableIndex.nextSingle();
            int entryAt = variableIndex.nextSingle();
            int childStackFrom = variableIndex.nextSingle();

            MapSchema mapSchema = (MapSchema) schema;
            ThriftMetaData.ThriftMapMetaData mapMetaData = (ThriftMetaData.ThriftMapMetaData) metadata;

            Label labelMapStart = new Label();
            mv.visitLabel(labelMapStart);

            // The source map on the stack is consumed by entrySet; only its iterator is kept.
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map", "entrySet", "()Ljava/util/Set;");
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Set", "iterator", "()Ljava/util/Iterator;");
            mv.visitVarInsn(ASTORE, iteratorAt);

            Label labelMapInit = new Label();
            mv.visitLabel(labelMapInit);
            mv.visitTypeInsn(NEW, "java/util/HashMap");
            mv.visitInsn(DUP);
            mv.visitMethodInsn(INVOKESPECIAL, "java/util/HashMap", "<init>", "()V");
            mv.visitVarInsn(ASTORE, mapAt);

            Label labelLoopCondition = new Label();
            mv.visitJumpInsn(GOTO, labelLoopCondition);
            Label labelLoopBody = new Label();
            mv.visitLabel(labelLoopBody);

            mv.visitVarInsn(ALOAD, iteratorAt);
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Iterator", "next", "()Ljava/lang/Object;");
            mv.visitTypeInsn(CHECKCAST, "java/util/Map$Entry");
            mv.visitVarInsn(ASTORE, entryAt);
            Label labelEntry = new Label();
            mv.visitLabel(labelEntry);
            // Stack for put: target map, converted key, converted value.
            mv.visitVarInsn(ALOAD, mapAt);
            mv.visitVarInsn(ALOAD, entryAt);
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map$Entry", "getKey", "()Ljava/lang/Object;");
            // Key and value conversions share childStackFrom: the key's result stays on the
            // operand stack, not in a local, so the value conversion may reuse the same scratch
            // slots.
            convertToUserType(mv, mapSchema.getKey().getSchema(), mapMetaData.getKeyMetaData(), childStackFrom);
            mv.visitVarInsn(ALOAD, entryAt);
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map$Entry", "getValue", "()Ljava/lang/Object;");
            convertToUserType(mv, mapSchema.getValue().getSchema(), mapMetaData.getValueMetaData(), childStackFrom);
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
            mv.visitInsn(POP);

            mv.visitLabel(labelLoopCondition);
            mv.visitVarInsn(ALOAD, iteratorAt);
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Iterator", "hasNext", "()Z");
            mv.visitJumpInsn(IFNE, labelLoopBody);
            mv.visitVarInsn(ALOAD, mapAt);
        } else if (schema == Schema.CALENDAR) {
            // Calendar drops the stacked reference and rebuilds from valueAt:
            // Calendar.getInstance, then setTimeInMillis with the unboxed Long, leaving the
            // duplicated Calendar as the result.
            mv.visitInsn(POP);
            mv.visitMethodInsn(INVOKESTATIC, AsmType.of(Calendar.class).getInternalName(), "getInstance", getMethodDescriptor(AsmType.of(Calendar.class)));
            mv.visitInsn(DUP);
            mv.visitVarInsn(ALOAD, valueAt);
            CodeGenUtils.unbox(mv, Long.class);
            mv.visitMethodInsn(INVOKEVIRTUAL, AsmType.of(Calendar.class).getInternalName(), "setTimeInMillis",
                    getMethodDescriptor(Type.VOID_TYPE, AsmType.of(long.class)));
        } else if (schema == Schema.DATE) {
            // Date likewise discards the stack copy and constructs new Date(long) from the stored
            // Long; 1000L becomes the Date one second after the epoch.
            mv.visitInsn(POP);
            mv.visitTypeInsn(NEW, AsmType.of(Date.class).getInternalName());
            mv.visitInsn(DUP);
            mv.visitVarInsn(ALOAD, valueAt);
            CodeGenUtils.unbox(mv, Long.class);
            mv.visitMethodInsn(INVOKESPECIAL, AsmType.of(Date.class).getInternalName(), "<init>",
                    getMethodDescriptor(Type.VOID_TYPE, AsmType.of(long.class)));
        } else if (schema == Schema.BIG_INTEGER) {
            // BigInteger travels as its decimal string; the string is stored, then passed to new
            // BigInteger(String), so "12345" becomes 12345.
            int stringAt = variableIndex.nextSingle();
            mv.visitTypeInsn(CHECKCAST, AsmType.of(String.class).getInternalName());
            mv.visitVarInsn(ASTORE, stringAt);
            mv.visitTypeInsn(NEW, AsmType.of(BigInteger.class).getInternalName());
            mv.visitInsn(DUP);
            mv.visitVarInsn(ALOAD, stringAt);
            mv.visitMethodInsn(INVOKESPECIAL, AsmType.of(BigInteger.class).getInternalName(), "<init>",
                    getMethodDescriptor(Type.VOID_TYPE, AsmType.of(String.class)));
        } else if (schema == Schema.BIG_DECIMAL) {
            // BigDecimal also travels as a string and is rebuilt by new BigDecimal(String), so
            // "12.50" comes back with scale 2.
            int stringAt = variableIndex.nextSingle();
            mv.visitTypeInsn(CHECKCAST, AsmType.of(String.class).getInternalName());
            mv.visitVarInsn(ASTORE, stringAt);
            mv.visitTypeInsn(NEW, AsmType.of(BigDecimal.class).getInternalName());
            mv.visitInsn(DUP);
            mv.visitVarInsn(ALOAD, stringAt);
            mv.visitMethodInsn(INVOKESPECIAL, AsmType.of(BigDecimal.class).getInternalName(), "<init>", "(Ljava/lang/String;)V");
        } else if (schema == Schema.BYTE_ARRAY) {
            // A byte[] travels as a ByteBuffer; TBaseHelper.rightSize trims it to its content
            // before array() exposes the backing bytes.
            mv.visitTypeInsn(CHECKCAST, AsmType.of(ByteBuffer.class).getInternalName());
            mv.visitMethodInsn(INVOKESTATIC, "org/apache/thrift/TBaseHelper", "rightSize", "(Ljava/nio/ByteBuffer;)Ljava/nio/ByteBuffer;");
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/nio/ByteBuffer", "array", "()[B");
        } else if (schema == Schema.INPUT_STREAM) {
            // An InputStream target gets the same trimmed bytes wrapped in a new
            // ByteArrayInputStream.
            int bytesAt = variableIndex.nextSingle();
            mv.visitTypeInsn(CHECKCAST, AsmType.of(ByteBuffer.class).getInternalName());
            mv.visitMethodInsn(INVOKESTATIC, "org/apache/thrift/TBaseHelper", "rightSize", "(Ljava/nio/ByteBuffer;)Ljava/nio/ByteBuffer;");
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/nio/ByteBuffer", "array", "()[B");
            mv.visitVarInsn(ASTORE, bytesAt);
            mv.visitTypeInsn(NEW, "java/io/ByteArrayInputStream");
            mv.visitInsn(DUP);
            mv.visitVarInsn(ALOAD, bytesAt);
            mv.visitMethodInsn(INVOKESPECIAL, "java/io/ByteArrayInputStream", "<init>", "([B)V");
        } else {
            // Any remaining type is cast from the Thrift wrapper class to the wrapper of the user
            // type, so primitives are still boxed at this point and the caller unboxes them.
            Class<?> to = TypeUtils.toWrapperIfPrimitive(schema.getType());
            CodeGenUtils.cast(mv, metadata.getJavaObjectClass(), to);
        }
        mv.visitLabel(labelEnd);
    }

    /**
     * Emits toUserType for a bean-style user class: a new instance is filled through each field's
     * setter.
     */
    private void methodToUserModel() {

        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "toUserType", getMethodDescriptor(AsmType.of(schema.getType())), null, null);
        mv.visitCode();
        Type userType = AsmType.of(schema.getType());
        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        // The user class must have a public no-argument constructor; the new instance sits in slot
        // 1 for the whole method.
        mv.visitTypeInsn(NEW, userType.getInternalName());
        mv.visitInsn(DUP);
        mv.visitMethodInsn(INVOKESPECIAL, userType.getInternalName(), "<init>", "()V");
        mv.visitVarInsn(ASTORE, 1);
        Label labelBody = new Label();
        mv.visitLabel(labelBody);

        for (StructField field : structInfo.getFields()) {

            ThriftMetaData metadata = field.getMetadata();
            // Fields without a user setter are skipped entirely.
            if (!field.hasSetter()) {
                continue;
            }

            // Stack per field: the user object, then the converted value, matching the setter's
            // receiver and argument.
            mv.visitVarInsn(ALOAD, 1);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitFieldInsn(GETFIELD, generatedClassInternalName, field.getName(), metadata.getJavaType().getDescriptor());
            Class<?> thriftClass = metadata.getJavaClass();
            Class<?> userClass = field.getSchema().getType();
            // When both sides are primitive the value is converted directly, for example an int
            // field to a long property, without boxing.
            if (thriftClass.isPrimitive() && userClass.isPrimitive()) {
                CodeGenUtils.cast(mv, thriftClass, userClass);
            } else {
                // Otherwise the value is boxed if needed, converted as a reference, and unboxed
                // again only when the user property is primitive.
                if (thriftClass.isPrimitive()) {
                    CodeGenUtils.box(mv, thriftClass);
                }
                convertToUserType(mv, field.getSchema(), metadata, 2);
                if (userClass.isPrimitive()) {
                    CodeGenUtils.unbox(mv, TypeUtils.toWrapperIfPrimitive(userClass));
                }
            }

            // The setter's descriptor is taken from the reflected Method, so the call matches its
            // declared parameter type exactly.
            Method setter = field.getSetter().getMethod();
            mv.visitMethodInsn(INVOKEVIRTUAL, userType.getInternalName(), setter.getName(), getMethodDescriptor(setter));

        }

        Label labelReturn = new Label();
        mv.visitLabel(labelReturn);

        mv.visitVarInsn(ALOAD, 1);
        mv.visitInsn(ARETURN);

        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);
        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelStart, labelReturn, 0);
        mv.visitLocalVariable("struct", userType.getDescriptor(), null, labelBody, labelReturn, 1);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Picks the reverse conversion: read from a Map for MapRecordSchema, otherwise through the
     * user class's getters.
     */
    private void methodFromUserType() {
        if (schema instanceof MapRecordSchema) {
            methodFromUserMap();
        } else {
            methodFromUserModel();
        }
    }

    /**
     * Emits fromUserType(Map) that reads each field by name from the map and stores it through the
     * struct's own setter.
     */
    private void methodFromUserMap() {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "fromUserType", getMethodDescriptor(Type.VOID_TYPE, AsmType.of(schema.getType())), null, null);
        mv.visitCode();

        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        for (StructField field : structInfo.getFields()) {
            Class<?> userFieldClass = field.getSchema().getType();
            // Primitive user field types are looked up as their wrappers, since map values are
            // always references.
            Class<?> entryValueClass = TypeUtils.toWrapperIfPrimitive(userFieldClass);
            ThriftMetaData metadata = field.getMetadata();
            // this is pushed first so it ends up as the setter's receiver beneath the converted
            // value.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitLdcInsn(field.getName());
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map", "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
            // A value of the wrong type fails with ClassCastException here, before any conversion
            // runs.
            mv.visitTypeInsn(CHECKCAST, AsmType.of(entryValueClass).getInternalName());
            // Scratch slots start at 2 because slots 0 and 1 hold this and the map.
            convertFromUserType(mv, field.getSchema(), metadata, 2);
            Label labelNextField = new Label();
            if (metadata.getJavaClass().isPrimitive()) {
                // A null value leaves the primitive field unset instead of being unboxed.
                Label labelPresent = new Label();
                mv.visitInsn(DUP);
                mv.visitJumpInsn(IFNONNULL, labelPresent);
                mv.visitInsn(POP);
                mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, "unset" + field.getNameForMethodNameGeneration(), "()V");
                mv.visitJumpInsn(GOTO, labelNextField);
                mv.visitLabel(labelPresent);
                CodeGenUtils.unbox(mv, metadata.getJavaObjectClass());
            }
            // For reference fields a missing key or null value reaches the setter as null, which
            // leaves the field unset.
            mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, "set" + field.getNameForMethodNameGeneration(), getMethodDescriptor(Type.VOID_TYPE, metadata.getJavaType()));
            mv.visitLabel(labelNextField);
        }
        Label labelReturn = new Label();
        mv.visitLabel(labelReturn);
        mv.visitInsn(RETURN);
        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);

        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelStart, labelReturn, 0);
        mv.visitLocalVariable("struct", "Ljava/util/Map;", "Ljava/util/Map<Ljava/lang/String;Ljava/lang/Object;>;", labelStart, labelReturn, 1);

        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Mirror of convertToUserType: takes a user-side value from the stack and leaves its Thrift
     * form, with the same null short-circuit and no-op rule when nothing needs converting.
     */
    private void convertFromUserType(MethodVisitor mv, Schema schema, ThriftMetaData metadata, int stackFrom) {
        if (!ThriftUtils.containsUnsupportedType(schema)) {
            return;
        }
        LocalVariableIndexManager variableIndex = new LocalVariableIndexManager(stackFrom);

        int valueAt = variableIndex.nextSingle();

        // Primitive user types are handled as wrappers because the value arrives boxed.
        Class<?> userClass = TypeUtils.toWrapperIfPrimitive(schema.getType());
        Type userType = AsmType.of(userClass);
        Label labelCast = new Label();
        mv.visitLabel(labelCast);
        mv.visitTypeInsn(CHECKCAST, userType.getInternalName());
        mv.visitVarInsn(ASTORE, valueAt);
        mv.visitVarInsn(ALOAD, valueAt);
        Label labelNonNull = new Label();
        mv.visitJumpInsn(IFNONNULL, labelNonNull);
        mv.visitInsn(ACONST_NULL);
        Label labelEnd = new Label();
        mv.visitJumpInsn(GOTO, labelEnd);
        mv.visitLabel(labelNonNull);
        mv.visitVarInsn(ALOAD, valueAt);

        // A nested record is replaced by a new instance of the nested struct filled through its
        // generated fromUserType; the second DUP keeps the struct on the stack as the result.
        if (schema instanceof RecordSchema) {
            mv.visitInsn(POP);
            mv.visitTypeInsn(NEW, metadata.getJavaType().getInternalName());
            mv.visitInsn(DUP);
            mv.visitMethodInsn(INVOKESPECIAL, metadata.getJavaType().getInternalName(), "<init>", "()V");
            mv.visitInsn(DUP);
            mv.visitVarInsn(ALOAD, valueAt);
            mv.visitMethodInsn(INVOKEVIRTUAL, metadata.getJavaType().getInternalName(), "fromUserType", getMethodDescriptor(Type.VOID_TYPE, userType));
        } else if (schema instanceof CollectionSchema) {
            int listAt = variableIndex.nextSingle();
            int iteratorAt = variableIndex.nextSingle();

            Label labelCollectionStart = new Label();
            mv.visitLabel(labelCollectionStart);

            mv.visitMethodInsn(INVOKESTATIC, AsmType.of(PropertyUtils.class).getInternalName(), "iterator",
                    "(Ljava/lang/Object;)Ljava/util/Iterator;");

            mv.visitVarInsn(ASTORE, iteratorAt);

            Label labelListInit = new Label();
            mv.visitLabel(labelListInit);
            mv.visitTypeInsn(NEW, "java/util/ArrayList");
            mv.visitInsn(DUP);
            mv.visitMethodInsn(INVOKESPECIAL, "java/util/ArrayList", "<init>", "()V");
            mv.visitVarInsn(ASTORE, listAt);

            Label labelLoopCondition = new Label();
            mv.visitJumpInsn(GOTO, labelLoopCondition);

            Label labelLoopBody = new Label();
            mv.visitLabel(labelLoopBody);
            mv.visitVarInsn(ALOAD, listAt);
            mv.visitVarInsn(ALOAD, iteratorAt);
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Iterator", "next", "()Ljava/lang/Object;");
            // Each element is converted recursively with a fresh stackFrom beyond this level's
            // slots.
            convertFromUserType(mv, ((CollectionSchema) schema).getElement().getSchema(), ((ThriftMetaData.ThriftListMetaData) metadata).getElementMetaData(),
                    variableIndex.nextSingle());
            Label labelAdd = new Label();
            mv.visitLabel(labelAdd);
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/List", "add", "(Ljava/lang/Object;)Z");
            mv.visitInsn(POP);

            mv.visitLabel(labelLoopCondition);
            mv.visitVarInsn(ALOAD, iteratorAt);
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Iterator", "hasNext", "()Z");
            mv.visitJumpInsn(IFNE, labelLoopBody);

            Label labelListEnd = new Label();
            mv.visitLabel(labelListEnd);
            // The built list replaces the original user collection as the result.
            mv.visitVarInsn(ALOAD, listAt);
        } else if (schema instanceof MapSchema) {
            int mapAt = variableIndex.nextSingle();
            int iteratorAt = variableIndex.nextSingle();
            int entryAt = variableIndex.nextSingle();
            int childStackFrom = variableIndex.nextSingle();

            Label labelMapStart = new Label();
            mv.visitLabel(labelMapStart);
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map", "entrySet", "()Ljava/util/Set;");
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Set", "iterator", "()Ljava/util/Iterator;");
            mv.visitVarInsn(ASTORE, iteratorAt);
            Label labelMapInit = new Label();
            mv.visitLabel(labelMapInit);
            mv.visitTypeInsn(NEW, "java/util/HashMap");
            mv.visitInsn(DUP);
            mv.visitMethodInsn(INVOKESPECIAL, "java/util/HashMap", "<init>", "()V");
            mv.visitVarInsn(ASTORE, mapAt);

            Label labelLoopCondition = new Label();
            mv.visitJumpInsn(GOTO, labelLoopCondition);

            Label labelLoopBody = new Label();
            mv.visitLabel(labelLoopBody);

            mv.visitVarInsn(ALOAD, iteratorAt);
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Iterator", "next", "()Ljava/lang/Object;");
            mv.visitTypeInsn(CHECKCAST, "java/util/Map$Entry");
            mv.visitVarInsn(ASTORE, entryAt);
            Label labelEntry = new Label();
            mv.visitLabel(labelEntry);
            mv.visitVarInsn(ALOAD, mapAt);
            mv.visitVarInsn(ALOAD, entryAt);
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map$Entry", "getKey", "()Ljava/lang/Object;");
            MapSchema mapSchema = (MapSchema) schema;
            ThriftMetaData.ThriftMapMetaData mapMetaData = (ThriftMetaData.ThriftMapMetaData) metadata;
            // Key and value share childStackFrom because the converted key waits on the operand
            // stack while the value conversion runs.
            convertFromUserType(mv, mapSchema.getKey().getSchema(), mapMetaData.getKeyMetaData(), childStackFrom);
            mv.visitVarInsn(ALOAD, entryAt);
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map$Entry", "getValue", "()Ljava/lang/Object;");
            convertFromUserType(mv, mapSchema.getValue().getSchema(), mapMetaData.getValueMetaData(), childStackFrom);
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
            mv.visitInsn(POP);

            mv.visitLabel(labelLoopCondition);
            mv.visitVarInsn(ALOAD, iteratorAt);
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Iterator", "hasNext", "()Z");
            mv.visitJumpInsn(IFNE, labelLoopBody);
            mv.visitVarInsn(ALOAD, mapAt);
        } else if (schema == Schema.CALENDAR) {
            // Calendar and Date are sent as epoch milliseconds boxed into a Long, the inverse of
            // the rebuild in convertToUserType.
            mv.visitMethodInsn(INVOKEVIRTUAL, AsmType.of(Calendar.class).getInternalName(), "getTimeInMillis",
                    getMethodDescriptor(AsmType.of(long.class)));
            CodeGenUtils.box(mv, long.class);
        } else if (schema == Schema.DATE) {
            mv.visitMethodInsn(INVOKEVIRTUAL, AsmType.of(Date.class).getInternalName(), "getTime", getMethodDescriptor(AsmType.of(long.class)));
            CodeGenUtils.box(mv, long.class);
        } else if (schema == Schema.BIG_INTEGER) {
            // Big numbers travel as their toString text, so BigDecimal 12.50 is sent as "12.50".
            mv.visitTypeInsn(CHECKCAST, AsmType.of(BigInteger.class).getInternalName());
            mv.visitMethodInsn(INVOKEVIRTUAL, AsmType.of(BigInteger.class).getInternalName(), "toString", getMethodDescriptor(AsmType.of(String.class)));
        } else if (schema == Schema.BIG_DECIMAL) {
            mv.visitTypeInsn(CHECKCAST, AsmType.of(BigDecimal.class).getInternalName());
            mv.visitMethodInsn(INVOKEVIRTUAL, AsmType.of(BigDecimal.class).getInternalName(), "toString", getMethodDescriptor(AsmType.of(String.class)));
        } else if (schema == Schema.BYTE_ARRAY) {
            // byte[] is wrapped, not copied, into a ByteBuffer.
            mv.visitTypeInsn(CHECKCAST, CodeGenUtils.arrayTypeOf(Type.BYTE_TYPE).getInternalName());
            mv.visitMethodInsn(INVOKESTATIC, "java/nio/ByteBuffer", "wrap", "([B)Ljava/nio/ByteBuffer;");
        } else if (schema == Schema.INPUT_STREAM) {
            // An InputStream is read fully into bytes by BinaryUtils before wrapping.
            mv.visitTypeInsn(CHECKCAST, AsmType.of(InputStream.class).getInternalName());
            mv.visitMethodInsn(INVOKESTATIC, AsmType.of(BinaryUtils.class).getInternalName(), "inputStreamToBytes", "(Ljava/io/InputStream;)[B");
            mv.visitMethodInsn(INVOKESTATIC, "java/nio/ByteBuffer", "wrap", "([B)Ljava/nio/ByteBuffer;");
        } else {
            // All other types are cast from the user wrapper class to the Thrift wrapper class.
            CodeGenUtils.cast(mv, userClass, metadata.getJavaObjectClass());
        }

        mv.visitLabel(labelEnd);
    }

    /**
     * Emits fromUserType(userClass) that copies each readable property of the user object into the
     * matching struct field.
     */
    private void methodFromUserModel() {

        Type userType = AsmType.of(schema.getType());
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "fromUserType", getMethodDescriptor(Type.VOID_TYPE, userType), null, null);
        mv.visitCode();

        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        for (StructField field : structInfo.getFields()) {
            // Fields without a user getter keep whatever value the struct already holds.
            if (!field.hasGetter()) {
                continue;
            }
            ThriftMetaData metadata = field.getMetadata();
            Method getter = field.getGetter().getMethod();
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            // Stack per field: this as setter receiver, then the getter's return value.
            mv.visitMethodInsn(INVOKEVIRTUAL, userType.getInternalName(), getter.getName(), getMethodDescriptor(getter));

            Class<?> thriftClass = metadata.getJavaClass();
            Class<?> userClass = field.getSchema().getType();
            if (thriftClass.isPrimitive() && userClass.isPrimitive()) {
                // Primitive-to-primitive fields are cast directly; otherwise the value is boxed,
                // converted and unboxed when the struct field is primitive.
                CodeGenUtils.cast(mv, userClass, thriftClass);
            } else {
                if (userClass.isPrimitive()) {
                    CodeGenUtils.box(mv, userClass);
                }
                convertFromUserType(mv, field.getSchema(), metadata, 2);
                if (thriftClass.isPrimitive()) {
                    CodeGenUtils.unbox(mv, TypeUtils.toWrapperIfPrimitive(thriftClass));
                }
            }

            // Going through the struct's setter rather than PUTFIELD also marks primitive fields
            // as set.
            mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, "set" + field.getNameForMethodNameGeneration(), getMethodDescriptor(Type.VOID_TYPE,
                    metadata.getJavaType()));
        }
        Label labelReturn = new Label();
        mv.visitLabel(labelReturn);
        mv.visitInsn(RETURN);
        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);
        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelStart, labelReturn, 0);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits the private readObject hook that Java serialization calls, reading the struct in
     * Thrift compact form from the object stream instead of using default field serialization.
     */
    private void methodReadObject() {
        MethodVisitor mv = cw.visitMethod(ACC_PRIVATE, "readObject", "(Ljava/io/ObjectInputStream;)V", null, new String[] { "java/io/IOException",
                "java/lang/ClassNotFoundException" });
        mv.visitCode();
        Label labelTryStart = new Label();
        Label labelTryEnd = new Label();
        Label labelCatch = new Label();
        mv.visitTryCatchBlock(labelTryStart, labelTryEnd, labelCatch, "org/apache/thrift/TException");
        mv.visitLabel(labelTryStart);
        mv.visitVarInsn(ALOAD, 0);

        // defaultReadObject is never called, so the presence BitSet is created here before read
        // runs; without it the primitive setters reached during read would dereference a null
        // field.
        mv.visitTypeInsn(NEW, "java/util/BitSet");
        mv.visitInsn(DUP);
        mv.visitInsn(ICONST_1);
        mv.visitMethodInsn(INVOKESPECIAL, "java/util/BitSet", "<init>", "(I)V");
        mv.visitFieldInsn(PUTFIELD, generatedClassInternalName, structNaming.fieldSetFlags(), "Ljava/util/BitSet;");

        Label labelRead = new Label();
        mv.visitLabel(labelRead);
        mv.visitVarInsn(ALOAD, 0);
        // Wraps the ObjectInputStream in a TIOStreamTransport and a TCompactProtocol, then
        // delegates to the struct's own read.
        mv.visitTypeInsn(NEW, "org/apache/thrift/protocol/TCompactProtocol");
        mv.visitInsn(DUP);
        mv.visitTypeInsn(NEW, "org/apache/thrift/transport/TIOStreamTransport");
        mv.visitInsn(DUP);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESPECIAL, "org/apache/thrift/transport/TIOStreamTransport", "<init>", "(Ljava/io/InputStream;)V");
        mv.visitMethodInsn(INVOKESPECIAL, "org/apache/thrift/protocol/TCompactProtocol", "<init>", "(Lorg/apache/thrift/transport/TTransport;)V");
        mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, "read", "(Lorg/apache/thrift/protocol/TProtocol;)V");
        mv.visitLabel(labelTryEnd);
        Label labelReturn = new Label();
        mv.visitJumpInsn(GOTO, labelReturn);
        mv.visitLabel(labelCatch);
        mv.visitLineNumber(1727, labelCatch);
        // A TException from read is rethrown as an IOException carrying it as cause, since
        // readObject may only declare IOException and ClassNotFoundException.
        mv.visitVarInsn(ASTORE, 2);

        Label labelCatchBody = new Label();
        mv.visitLabel(labelCatchBody);
        mv.visitTypeInsn(NEW, "java/io/IOException");
        mv.visitInsn(DUP);
        mv.visitVarInsn(ALOAD, 2);
        mv.visitMethodInsn(INVOKESPECIAL, "java/io/IOException", "<init>", "(Ljava/lang/Throwable;)V");
        mv.visitInsn(ATHROW);

        mv.visitLabel(labelReturn);
        mv.visitInsn(RETURN);
        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);

        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelTryStart, labelEnd, 0);
        mv.visitLocalVariable("in", "Ljava/io/ObjectInputStream;", null, labelTryStart, labelEnd, 1);
        mv.visitLocalVariable("te", "Lorg/apache/thrift/TException;", null, labelCatchBody, labelReturn, 2);
        mv.visitMaxs(6, 3);
        mv.visitEnd();
    }

    /**
     * Emits the private writeObject hook that writes the struct in Thrift compact form to the
     * object stream; this must stay the mirror of readObject, which expects the same protocol.
     */
    private void methodWriteObject() {
        MethodVisitor mv = cw.visitMethod(ACC_PRIVATE, "writeObject", "(Ljava/io/ObjectOutputStream;)V", null, new String[] { "java/io/IOException" });
        mv.visitCode();

        Label labelTryStart = new Label();
        Label labelTryEnd = new Label();
        Label labelCatch = new Label();
        mv.visitTryCatchBlock(labelTryStart, labelTryEnd, labelCatch, "org/apache/thrift/TException");
        mv.visitLabel(labelTryStart);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitTypeInsn(NEW, "org/apache/thrift/protocol/TCompactProtocol");
        mv.visitInsn(DUP);
        mv.visitTypeInsn(NEW, "org/apache/thrift/transport/TIOStreamTransport");
        mv.visitInsn(DUP);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKESPECIAL, "org/apache/thrift/transport/TIOStreamTransport", "<init>", "(Ljava/io/OutputStream;)V");
        mv.visitMethodInsn(INVOKESPECIAL, "org/apache/thrift/protocol/TCompactProtocol", "<init>", "(Lorg/apache/thrift/transport/TTransport;)V");
        mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, "write", "(Lorg/apache/thrift/protocol/TProtocol;)V");
        mv.visitLabel(labelTryEnd);
        Label labelReturn = new Label();
        mv.visitJumpInsn(GOTO, labelReturn);
        mv.visitLabel(labelCatch);
        // TException is converted to IOException with the original as cause, the only checked
        // exception writeObject declares.
        mv.visitVarInsn(ASTORE, 2);
        Label labelCatchBody = new Label();
        mv.visitLabel(labelCatchBody);
        mv.visitTypeInsn(NEW, "java/io/IOException");
        mv.visitInsn(DUP);
        mv.visitVarInsn(ALOAD, 2);
        mv.visitMethodInsn(INVOKESPECIAL, "java/io/IOException", "<init>", "(Ljava/lang/Throwable;)V");
        mv.visitInsn(ATHROW);

        mv.visitLabel(labelReturn);
        mv.visitInsn(RETURN);

        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);

        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelTryStart, labelEnd, 0);
        mv.visitLocalVariable("out", "Ljava/io/ObjectOutputStream;", null, labelTryStart, labelEnd, 1);
        mv.visitLocalVariable("te", "Lorg/apache/thrift/TException;", null, labelCatchBody, labelReturn, 2);

        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits validate, which fails on a missing required field and then validates each non-null
     * nested struct field.
     */
    private void methodValidate() {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "validate", "()V", null, new String[] { "org/apache/thrift/TException" });
        mv.visitCode();

        Label labelStart = new Label();
        // labelNextCheck is threaded through both loops: each check jumps past its throw to the
        // label that starts the next check, and the last one lands on the final RETURN; with no
        // checks at all, the RETURN follows labelStart directly.
        Label labelNextCheck = labelStart;
        for (StructField field : structInfo.getFields()) {
            if (!field.isRequired()) {
                continue;
            }
            mv.visitLabel(labelNextCheck);
            mv.visitVarInsn(ALOAD, 0);
            // Required fields are checked through the generated isSet, so an unset primitive
            // counts as missing even though it holds a value.
            mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, "isSet" + field.getNameForMethodNameGeneration(), "()Z");
            labelNextCheck = new Label();
            mv.visitJumpInsn(IFNE, labelNextCheck);

            Label labelRequiredMissing = new Label();
            mv.visitLabel(labelRequiredMissing);
            mv.visitTypeInsn(NEW, "org/apache/thrift/protocol/TProtocolException");
            mv.visitInsn(DUP);

            mv.visitTypeInsn(NEW, "java/lang/StringBuilder");
            mv.visitInsn(DUP);
            // The message is built from the field name plus the struct's toString as inherited by
            // the generated class.
            mv.visitLdcInsn("Required field '" + field.getName() + "' was not present! Struct: ");
            mv.visitMethodInsn(INVOKESPECIAL, "java/lang/StringBuilder", "<init>", "(Ljava/lang/String;)V");
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, "toString", "()Ljava/lang/String;");
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/StringBuilder", "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;");
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/StringBuilder", "toString", "()Ljava/lang/String;");

            mv.visitMethodInsn(INVOKESPECIAL, "org/apache/thrift/protocol/TProtocolException", "<init>", "(Ljava/lang/String;)V");
            mv.visitInsn(ATHROW);
        }

        for (StructField field : structInfo.getFields()) {
            // Only fields whose Thrift metadata is a struct are validated recursively; structs
            // inside lists or maps are not visited.
            if (!(field.getMetadata() instanceof ThriftMetaData.ThriftStructMetaData)) {
                continue;
            }
            Type structType = field.getMetadata().getJavaType();

            mv.visitLabel(labelNextCheck);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitFieldInsn(GETFIELD, generatedClassInternalName, field.getName(), structType.getDescriptor());
            labelNextCheck = new Label();
            // A null nested struct is skipped, so an absent optional struct passes validation.
            mv.visitJumpInsn(IFNULL, labelNextCheck);

            Label labelNestedValidate = new Label();
            mv.visitLabel(labelNestedValidate);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitFieldInsn(GETFIELD, generatedClassInternalName, field.getName(), structType.getDescriptor());
            mv.visitMethodInsn(INVOKEVIRTUAL, structType.getInternalName(), "validate", "()V");
        }

        mv.visitLabel(labelNextCheck);
        mv.visitInsn(RETURN);

        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);
        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelStart, labelEnd, 0);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits write, which chooses the serialization scheme by the protocol's scheme class: the
     * schemes map filled in the static initializer yields a factory, whose scheme writes this
     * struct.
     */
    private void methodWrite() {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "write", "(Lorg/apache/thrift/protocol/TProtocol;)V", null, new String[] { "org/apache/thrift/TException" });
        mv.visitCode();

        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        // Stack trace: schemes map, protocol's scheme class, lookup result cast to SchemeFactory,
        // then its IScheme, which receives the protocol and this.
        mv.visitFieldInsn(GETSTATIC, generatedClassInternalName, "schemes", "Ljava/util/Map;");
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/thrift/protocol/TProtocol", "getScheme", "()Ljava/lang/Class;");
        mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map", "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
        mv.visitTypeInsn(CHECKCAST, "org/apache/thrift/scheme/SchemeFactory");
        mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/thrift/scheme/SchemeFactory", "getScheme", "()Lorg/apache/thrift/scheme/IScheme;");
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/thrift/scheme/IScheme", "write", "(Lorg/apache/thrift/protocol/TProtocol;Lorg/apache/thrift/TBase;)V");
        Label labelReturn = new Label();
        mv.visitLabel(labelReturn);
        mv.visitInsn(RETURN);

        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);
        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelStart, labelEnd, 0);
        mv.visitLocalVariable("oprot", "Lorg/apache/thrift/protocol/TProtocol;", null, labelStart, labelEnd, 1);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits read with the same scheme lookup as write, handing the protocol and this to
     * IScheme.read so the scheme fills the fields in place.
     */
    private void methodRead() {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "read", "(Lorg/apache/thrift/protocol/TProtocol;)V", null, new String[] { "org/apache/thrift/TException" });
        mv.visitCode();

        Label labelStart = new Label();
        mv.visitLabel(labelStart);

        mv.visitFieldInsn(GETSTATIC, generatedClassInternalName, "schemes", "Ljava/util/Map;");
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/thrift/protocol/TProtocol", "getScheme", "()Ljava/lang/Class;");
        mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map", "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
        mv.visitTypeInsn(CHECKCAST, "org/apache/thrift/scheme/SchemeFactory");
        mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/thrift/scheme/SchemeFactory", "getScheme", "()Lorg/apache/thrift/scheme/IScheme;");
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEINTERFACE, "org/apache/thrift/scheme/IScheme", "read", "(Lorg/apache/thrift/protocol/TProtocol;Lorg/apache/thrift/TBase;)V");
        Label labelReturn = new Label();
        mv.visitLabel(labelReturn);
        mv.visitInsn(RETURN);

        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);
        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelStart, labelEnd, 0);
        mv.visitLocalVariable("iprot", "Lorg/apache/thrift/protocol/TProtocol;", null, labelStart, labelEnd, 1);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits fieldForId by forwarding the Thrift field id to the static findByThriftId of the
     * generated _Fields enum.
     */
    private void methodFieldForId() {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "fieldForId", "(I)" + _fieldsEnumType.getDescriptor(), null, null);
        mv.visitCode();

        Label labelStart = new Label();
        mv.visitLabel(labelStart);

        mv.visitVarInsn(ILOAD, 1);
        mv.visitMethodInsn(INVOKESTATIC, _fieldsEnumType.getInternalName(), "findByThriftId", "(I)" + _fieldsEnumType.getDescriptor());
        mv.visitInsn(ARETURN);

        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);
        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelStart, labelEnd, 0);
        mv.visitLocalVariable("fieldId", "I", null, labelStart, labelEnd, 1);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    // Lazily built table mapping _Fields ordinals to switch case numbers, as javac emits for enum switches.
    private void switchTable() {
        // The int[] maps each _Fields ordinal to a case number, field position plus one; for
        // fields [id, name] with ordinals 0 and 1 the table is {1, 2}, and ordinals never assigned
        // stay 0, which every tableswitch sends to its default branch.
        MethodVisitor mv = cw.visitMethod(ACC_STATIC + ACC_SYNTHETIC, structNaming._fieldsEnumSwitchTable(), "()[I", null, null);
        mv.visitCode();
        // Three labels per field: start and end of the guarded store and its NoSuchFieldError
        // handler.
        Label[][] l = new Label[structInfo.getFieldCount()][3];
        for (int i = 0; i < structInfo.getFieldCount(); i++) {
            for (int j = 0; j < 3; j++) {
                l[i][j] = new Label();
            }
            mv.visitTryCatchBlock(l[i][0], l[i][1], l[i][2], "java/lang/NoSuchFieldError");
        }
        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        // Returns the cached table when the static field is non-null; only the first call builds
        // it.
        mv.visitFieldInsn(GETSTATIC, generatedClassInternalName, structNaming._fieldsEnumSwitchTable(), "[I");
        mv.visitInsn(DUP);
        Label labelNull = new Label();
        mv.visitJumpInsn(IFNULL, labelNull);
        mv.visitInsn(ARETURN);
        mv.visitLabel(labelNull);
        mv.visitInsn(POP);
        // Sized by the enum's values().length, so every ordinal has a slot even if the enum has
        // constants no field matches.
        mv.visitMethodInsn(INVOKESTATIC, _fieldsEnumType.getInternalName(), "values",
                getMethodDescriptor(CodeGenUtils.arrayTypeOf(_fieldsEnumType)));
        mv.visitInsn(ARRAYLENGTH);
        mv.visitIntInsn(NEWARRAY, 10);
        mv.visitVarInsn(ASTORE, 0);
        Label afterTryCatches = new Label();
        // Each store reads the enum constant named by the field's upper-case name and writes
        // position plus one at its ordinal.
        for (int i = 0; i < structInfo.getFieldCount(); i++) {
            StructField field = structInfo.getFields().get(i);
            mv.visitLabel(l[i][0]);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitFieldInsn(GETSTATIC, _fieldsEnumType.getInternalName(), field.getUpperCaseName(), _fieldsEnumType.getDescriptor());
            mv.visitMethodInsn(INVOKEVIRTUAL, _fieldsEnumType.getInternalName(), "ordinal", "()I");
            CodeGenUtils.pushIntConstant(mv, i + 1);
            mv.visitInsn(IASTORE);
            Label next;
            if (i == structInfo.getFieldCount() - 1) {
                next = afterTryCatches;
            } else {
                next = l[i + 1][0];
            }
            mv.visitLabel(l[i][1]);
            mv.visitJumpInsn(GOTO, next);
            // The handler drops the NoSuchFieldError and falls into the next field's store,
            // leaving that ordinal at 0; the last store jumps to afterTryCatches.
            mv.visitLabel(l[i][2]);
            mv.visitInsn(POP);
        }
        mv.visitLabel(afterTryCatches);
        // The finished table is saved in the static field and returned in one sequence, using DUP
        // to avoid a second load.
        mv.visitVarInsn(ALOAD, 0);
        mv.visitInsn(DUP);
        mv.visitFieldInsn(PUTSTATIC, generatedClassInternalName, structNaming._fieldsEnumSwitchTable(), "[I");
        mv.visitInsn(ARETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits bridge methods for the erased TBase and Comparable signatures; each casts its
     * arguments to the concrete types and forwards to the typed method, so a foreign TFieldIdEnum
     * or struct fails with ClassCastException.
     */
    private void bridgeMethods() {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC + ACC_BRIDGE + ACC_SYNTHETIC, "isSet", "(Lorg/apache/thrift/TFieldIdEnum;)Z", null, null);
        mv.visitCode();
        Label l0 = new Label();
        mv.visitLabel(l0);
        mv.visitLineNumber(1, l0);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitTypeInsn(CHECKCAST, _fieldsEnumType.getInternalName());
        mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, "isSet", "(" + _fieldsEnumType.getDescriptor() + ")Z");
        mv.visitInsn(IRETURN);
        mv.visitMaxs(2, 2);
        mv.visitEnd();

        mv = cw.visitMethod(ACC_PUBLIC + ACC_BRIDGE + ACC_SYNTHETIC, "getFieldValue", "(Lorg/apache/thrift/TFieldIdEnum;)Ljava/lang/Object;", null, null);
        mv.visitCode();
        Label l1 = new Label();
        mv.visitLabel(l1);
        mv.visitLineNumber(1, l1);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitTypeInsn(CHECKCAST, _fieldsEnumType.getInternalName());
        mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, "getFieldValue", "(" + _fieldsEnumType.getDescriptor() + ")Ljava/lang/Object;");
        mv.visitInsn(ARETURN);
        mv.visitMaxs(2, 2);
        mv.visitEnd();

        mv = cw.visitMethod(ACC_PUBLIC + ACC_BRIDGE + ACC_SYNTHETIC, "setFieldValue", "(Lorg/apache/thrift/TFieldIdEnum;Ljava/lang/Object;)V", null, null);
        mv.visitCode();
        Label l2 = new Label();
        mv.visitLabel(l2);
        mv.visitLineNumber(1, l2);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitTypeInsn(CHECKCAST, _fieldsEnumType.getInternalName());
        mv.visitVarInsn(ALOAD, 2);
        mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, "setFieldValue",
                "(" + _fieldsEnumType.getDescriptor() + "Ljava/lang/Object;)V");
        mv.visitInsn(RETURN);
        mv.visitMaxs(3, 3);
        mv.visitEnd();

        mv = cw.visitMethod(ACC_PUBLIC + ACC_BRIDGE + ACC_SYNTHETIC, "fieldForId", "(I)Lorg/apache/thrift/TFieldIdEnum;", null, null);
        mv.visitCode();
        Label l3 = new Label();
        mv.visitLabel(l3);
        mv.visitLineNumber(1, l3);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ILOAD, 1);
        mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, "fieldForId", "(I)" + _fieldsEnumType.getDescriptor());
        mv.visitInsn(ARETURN);
        mv.visitMaxs(2, 2);
        mv.visitEnd();

        // The TBase-typed deepCopy bridge forwards to the typed deepCopy, which builds the copy
        // through the copy constructor.
        mv = cw.visitMethod(ACC_PUBLIC + ACC_BRIDGE + ACC_SYNTHETIC, "deepCopy", "()Lorg/apache/thrift/TBase;", null, null);
        mv.visitCode();
        Label l4 = new Label();
        mv.visitLabel(l4);
        mv.visitLineNumber(1, l4);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, "deepCopy", "()" + generatedClassDescriptor);
        mv.visitInsn(ARETURN);
        mv.visitMaxs(1, 1);
        mv.visitEnd();

        // compareTo(Object) casts to the struct type before forwarding, so comparing with another
        // class throws instead of falling into the class-name comparison.
        mv = cw.visitMethod(ACC_PUBLIC + ACC_BRIDGE + ACC_SYNTHETIC, "compareTo", "(Ljava/lang/Object;)I", null, null);
        mv.visitCode();
        Label l5 = new Label();
        mv.visitLabel(l5);
        mv.visitLineNumber(1, l5);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitTypeInsn(CHECKCAST, generatedClassInternalName);
        mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, "compareTo", "(" + generatedClassDescriptor + ")I");
        mv.visitInsn(IRETURN);
        mv.visitMaxs(2, 2);
        mv.visitEnd();
    }

    /**
     * Emits compareTo(struct): different runtime classes order by class name; otherwise fields are
     * compared in order, first by presence, then by value, returning the first nonzero result.
     */
    private void methodCompareTo() {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "compareTo", "(" + generatedClassDescriptor + ")I", null, null);
        mv.visitCode();
        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        mv.visitVarInsn(ALOAD, 0);
        // getClass is compared rather than instanceof, so a subclass instance is ordered by name,
        // not by fields.
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;");
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "equals", "(Ljava/lang/Object;)Z");
        Label labelCompareFields = new Label();
        mv.visitJumpInsn(IFNE, labelCompareFields);

        Label labelClassName = new Label();
        mv.visitLabel(labelClassName);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;");
        mv.visitVarInsn(ALOAD, 1);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "compareTo", "(Ljava/lang/String;)I");
        mv.visitInsn(IRETURN);

        mv.visitLabel(labelCompareFields);
        mv.visitInsn(ICONST_0);
        // lastComparison lives in slot 2 and typedOther, an alias of the argument, in slot 3.
        mv.visitVarInsn(ISTORE, 2);
        Label labelLastComparison = new Label();
        mv.visitLabel(labelLastComparison);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ASTORE, 3);
        Label labelTypedOther = new Label();
        Label labelCompareNextField = labelTypedOther;
        for (StructField field : structInfo.getFields()) {
            String isSetMethodName = "isSet" + field.getNameForMethodNameGeneration();

            mv.visitLabel(labelCompareNextField);
            labelCompareNextField = new Label();
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, isSetMethodName, "()Z");
            // Presence flags are boxed and compared as Booleans, where false sorts before true: if
            // only this side is set the result is 1, so unset fields sort first.
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/Boolean", "valueOf", "(Z)Ljava/lang/Boolean;");
            mv.visitVarInsn(ALOAD, 3);
            mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, isSetMethodName, "()Z");
            mv.visitMethodInsn(INVOKESTATIC, "java/lang/Boolean", "valueOf", "(Z)Ljava/lang/Boolean;");
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Boolean", "compareTo", "(Ljava/lang/Boolean;)I");
            mv.visitVarInsn(ISTORE, 2);

            Label label0 = new Label();
            mv.visitLabel(label0);
            mv.visitVarInsn(ILOAD, 2);
            Label labelCompareValue = new Label();
            mv.visitJumpInsn(IFEQ, labelCompareValue);
            Label label1 = new Label();
            mv.visitLabel(label1);
            mv.visitVarInsn(ILOAD, 2);
            mv.visitInsn(IRETURN);

            mv.visitLabel(labelCompareValue);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, isSetMethodName, "()Z");
            // When both sides are unset there is no value to compare and the next field is tried.
            mv.visitJumpInsn(IFEQ, labelCompareNextField);

            Type fieldType = field.getMetadata().getJavaType();
            Label label2 = new Label();
            mv.visitLabel(label2);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitFieldInsn(GETFIELD, generatedClassInternalName, field.getName(), fieldType.getDescriptor());
            mv.visitVarInsn(ALOAD, 3);
            mv.visitFieldInsn(GETFIELD, generatedClassInternalName, field.getName(), fieldType.getDescriptor());
            // Both values are compared by TBaseHelper.compareTo, the overload picked by the
            // field's exact type descriptor.
            mv.visitMethodInsn(INVOKESTATIC, "org/apache/thrift/TBaseHelper", "compareTo", getMethodDescriptor(Type.INT_TYPE, fieldType, fieldType));
            mv.visitVarInsn(ISTORE, 2);
            Label label3 = new Label();
            mv.visitLabel(label3);
            mv.visitVarInsn(ILOAD, 2);
            mv.visitJumpInsn(IFEQ, labelCompareNextField);
            Label label4 = new Label();
            mv.visitLabel(label4);
            mv.visitVarInsn(ILOAD, 2);
            mv.visitInsn(IRETURN);
        }

        // All fields equal or unset on both sides gives 0.
        mv.visitLabel(labelCompareNextField);
        mv.visitInsn(ICONST_0);
        mv.visitInsn(IRETURN);

        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);
        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelStart, labelEnd, 0);
        mv.visitLocalVariable("other", generatedClassDescriptor, null, labelStart, labelEnd, 1);
        mv.visitLocalVariable("lastComparison", "I", null, labelLastComparison, labelEnd, 2);
        mv.visitLocalVariable("typedOther", generatedClassDescriptor, null, labelTypedOther, labelEnd, 3);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits the typed equals: a null argument is unequal; for each field, both unset is fine,
     * exactly one set means unequal, and both set compares the values.
     */
    private void methodEqualsStructClass() {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "equals", getMethodDescriptor(Type.BOOLEAN_TYPE, generatedType), null, null);
        mv.visitCode();

        Label nextLabel = new Label();
        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitJumpInsn(IFNONNULL, nextLabel);
        Label labelNull = new Label();
        mv.visitLabel(labelNull);
        mv.visitInsn(ICONST_0);
        mv.visitInsn(IRETURN);
        // Two int slots per field for the two presence flags, starting at 2 after this and that.
        LocalVariableIndexManager variableIndex = new LocalVariableIndexManager(2);

        for (StructField field : structInfo.getFields()) {
            int isSetThisAt = variableIndex.nextSingle();
            int isSetThatAt = variableIndex.nextSingle();

            String isSetMethodName = "isSet" + field.getNameForMethodNameGeneration();

            mv.visitLabel(nextLabel);
            nextLabel = new Label();
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, isSetMethodName, "()Z");
            mv.visitVarInsn(ISTORE, isSetThisAt);

            Label labelThatCheck = new Label();
            mv.visitLabel(labelThatCheck);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, isSetMethodName, "()Z");
            mv.visitVarInsn(ISTORE, isSetThatAt);

            Label labelCompareCheck = new Label();
            mv.visitLabel(labelCompareCheck);
            // Branch logic: if this is unset and that is unset, go to the next field; if both are
            // set, compare values; any other mix falls to returning false.
            mv.visitVarInsn(ILOAD, isSetThisAt);
            Label labelEitherSet = new Label();
            mv.visitJumpInsn(IFNE, labelEitherSet);
            mv.visitVarInsn(ILOAD, isSetThatAt);
            mv.visitJumpInsn(IFEQ, nextLabel);
            mv.visitLabel(labelEitherSet);
            mv.visitVarInsn(ILOAD, isSetThisAt);
            Label labelThisSetCheck = new Label();
            mv.visitJumpInsn(IFEQ, labelThisSetCheck);
            mv.visitVarInsn(ILOAD, isSetThatAt);
            Label labelCompareValues = new Label();
            mv.visitJumpInsn(IFNE, labelCompareValues);
            mv.visitLabel(labelThisSetCheck);
            mv.visitInsn(ICONST_0);
            mv.visitInsn(IRETURN);

            Type fieldType = field.getMetadata().getJavaType();
            mv.visitLabel(labelCompareValues);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitFieldInsn(GETFIELD, generatedClassInternalName, field.getName(), fieldType.getDescriptor());
            mv.visitVarInsn(ALOAD, 1);
            mv.visitFieldInsn(GETFIELD, generatedClassInternalName, field.getName(), fieldType.getDescriptor());
            // CodeGenUtils.compare receives nextLabel as the equal target; falling through it
            // reaches the return of false below.
            CodeGenUtils.compare(mv, fieldType, nextLabel, classLoader);

            Label labelFieldEnd = new Label();
            mv.visitLabel(labelFieldEnd);
            mv.visitInsn(ICONST_0);
            mv.visitInsn(IRETURN);
        }

        // Reached only after every field matched, so equals returns true; with no fields any
        // non-null struct is equal.
        mv.visitLabel(nextLabel);
        mv.visitInsn(ICONST_1);
        mv.visitInsn(IRETURN);

        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);

        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits equals(Object): null or an instance of another class yields false, otherwise it
     * forwards to the typed equals.
     */
    private void methodEquals() {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "equals", "(Ljava/lang/Object;)Z", null, null);
        mv.visitCode();
        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        mv.visitVarInsn(ALOAD, 1);
        Label labelInstanceCheck = new Label();
        mv.visitJumpInsn(IFNONNULL, labelInstanceCheck);
        Label labelNull = new Label();
        mv.visitLabel(labelNull);
        mv.visitInsn(ICONST_0);
        mv.visitInsn(IRETURN);

        mv.visitLabel(labelInstanceCheck);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitTypeInsn(INSTANCEOF, generatedClassInternalName);
        Label labelNotInstance = new Label();
        mv.visitJumpInsn(IFEQ, labelNotInstance);
        Label labelCallTyped = new Label();
        mv.visitLabel(labelCallTyped);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitTypeInsn(CHECKCAST, generatedClassInternalName);
        mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, "equals", getMethodDescriptor(Type.BOOLEAN_TYPE, generatedType));
        mv.visitInsn(IRETURN);

        mv.visitLabel(labelNotInstance);
        mv.visitInsn(ICONST_0);
        mv.visitInsn(IRETURN);
        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);

        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelStart, labelEnd, 0);
        mv.visitLocalVariable("that", "Ljava/lang/Object;", null, labelStart, labelEnd, 1);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * The generated hashCode() sums the hash codes of the set fields. Unset fields add nothing,
     * matching the typed equals, which ignores the values of fields unset on both sides.
     */
    private void methodHashCode() {
        // Accumulator starts at 0 on the operand stack and each set field adds its hash, wrapping
        // on int overflow; a set int field 7 and a set String "a" give 7 + 97 = 104.
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "hashCode", "()I", null, null);
        mv.visitCode();
        mv.visitInsn(ICONST_0);
        for (StructField field : structInfo.getFields()) {
            Label labelNextField = new Label();
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, "isSet" + field.getNameForMethodNameGeneration(), "()Z");
            mv.visitJumpInsn(IFEQ, labelNextField);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitFieldInsn(GETFIELD, generatedClassInternalName, field.getName(), field.getMetadata().getJavaType().getDescriptor());
            // Primitives are boxed so one virtual Object.hashCode call serves every field type.
            if (field.getMetadata().getJavaClass().isPrimitive()) {
                CodeGenUtils.box(mv, field.getMetadata().getJavaClass());
            }
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "hashCode", "()I");
            mv.visitInsn(IADD);
            mv.visitLabel(labelNextField);
        }
        mv.visitInsn(IRETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits isSet(_Fields): a null field throws IllegalArgumentException, otherwise the switch
     * table picks the case and the field's own isSet answers.
     */
    private void methodIsSet() {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "isSet", "(" + _fieldsEnumType.getDescriptor() + ")Z", null, null);
        mv.visitCode();
        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        mv.visitVarInsn(ALOAD, 1);

        Label labelHandleNonNull = new Label();
        mv.visitJumpInsn(IFNONNULL, labelHandleNonNull);

        Label labelNull = new Label();
        mv.visitLabel(labelNull);
        mv.visitTypeInsn(NEW, "java/lang/IllegalArgumentException");
        mv.visitInsn(DUP);
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/IllegalArgumentException", "<init>", "()V");
        mv.visitInsn(ATHROW);

        mv.visitLabel(labelHandleNonNull);
        // Without fields no switch is emitted and any non-null field falls straight to
        // IllegalStateException.
        if (structInfo.hasFields()) {
            mv.visitMethodInsn(INVOKESTATIC, generatedClassInternalName, structNaming._fieldsEnumSwitchTable(), "()[I");
            mv.visitVarInsn(ALOAD, 1);
            mv.visitMethodInsn(INVOKEVIRTUAL, _fieldsEnumType.getInternalName(), "ordinal", "()I");
            mv.visitInsn(IALOAD);

            Label[] labels = new Label[structInfo.getFieldCount()];
            for (int i = 0; i < structInfo.getFieldCount(); i++) {
                labels[i] = new Label();
            }

            Label defaultLabel = new Label();
            // Case numbers 1 to the field count match the table built by switchTable, so case i +
            // 1 reaches field i; a table value of 0 goes to default.
            mv.visitTableSwitchInsn(1, structInfo.getFieldCount(), defaultLabel, labels);
            for (int i = 0; i < labels.length; i++) {
                StructField field = structInfo.getFields().get(i);
                mv.visitLabel(labels[i]);
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, "isSet" + field.getNameForMethodNameGeneration(), "()Z");
                mv.visitInsn(IRETURN);
            }

            mv.visitLabel(defaultLabel);
        }

        // Shared by the default case: an enum constant with no matching field throws
        // IllegalStateException.
        mv.visitTypeInsn(NEW, "java/lang/IllegalStateException");
        mv.visitInsn(DUP);
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/IllegalStateException", "<init>", "()V");
        mv.visitInsn(ATHROW);
        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);

        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelStart, labelEnd, 0);
        mv.visitLocalVariable("field", _fieldsEnumType.getDescriptor(), null, labelStart, labelEnd, 1);

        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits getFieldValue(_Fields): the switch table selects the field, its getter is called and
     * primitives are boxed; an unknown constant throws IllegalStateException.
     */
    private void methodGetFieldValue() {

        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "getFieldValue", "(" + _fieldsEnumType.getDescriptor() + ")Ljava/lang/Object;", null, null);
        mv.visitCode();
        Label labelStart = new Label();
        mv.visitLabel(labelStart);

        if (structInfo.hasFields()) {
            mv.visitMethodInsn(INVOKESTATIC, generatedClassInternalName, structNaming._fieldsEnumSwitchTable(), "()[I");
            mv.visitVarInsn(ALOAD, 1);
            mv.visitMethodInsn(INVOKEVIRTUAL, _fieldsEnumType.getInternalName(), "ordinal", "()I");
            mv.visitInsn(IALOAD);

            Label[] labels = new Label[structInfo.getFieldCount()];
            for (int i = 0; i < structInfo.getFieldCount(); i++) {
                labels[i] = new Label();
            }

            Label defaultLabel = new Label();
            mv.visitTableSwitchInsn(1, structInfo.getFieldCount(), defaultLabel, labels);
            for (int i = 0; i < labels.length; i++) {
                StructField field = structInfo.getFields().get(i);
                mv.visitLabel(labels[i]);
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, "get" + field.getNameForMethodNameGeneration(),
                        getMethodDescriptor(field.getMetadata().getJavaType()));

                Class<?> fieldClass = field.getMetadata().getJavaClass();
                // An unset primitive returns its current boxed value, such as 0, not null, because
                // the getter does not check presence.
                if (fieldClass.isPrimitive()) {
                    CodeGenUtils.box(mv, fieldClass);
                }

                mv.visitInsn(ARETURN);
            }

            mv.visitLabel(defaultLabel);
        }

        mv.visitTypeInsn(NEW, "java/lang/IllegalStateException");
        mv.visitInsn(DUP);
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/IllegalStateException", "<init>", "()V");
        mv.visitInsn(ATHROW);
        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);

        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelStart, labelEnd, 0);
        mv.visitLocalVariable("field", _fieldsEnumType.getDescriptor(), null, labelStart, labelEnd, 1);

        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits setFieldValue(_Fields, Object): null unsets the field, otherwise the value is cast,
     * unboxed for primitives and passed to the setter; unknown constants return without effect.
     */
    private void methodSetFieldValue() {

        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "setFieldValue", "(" + _fieldsEnumType.getDescriptor() + "Ljava/lang/Object;)V", null, null);
        mv.visitCode();
        Label labelStart = new Label();
        if (structInfo.hasFields()) {
            mv.visitLabel(labelStart);
            mv.visitMethodInsn(INVOKESTATIC, generatedClassInternalName, structNaming._fieldsEnumSwitchTable(), "()[I");
            mv.visitVarInsn(ALOAD, 1);
            mv.visitMethodInsn(INVOKEVIRTUAL, _fieldsEnumType.getInternalName(), "ordinal", "()I");
            mv.visitInsn(IALOAD);

            Label[] labels = new Label[structInfo.getFieldCount()];
            for (int i = 0; i < structInfo.getFieldCount(); i++) {
                labels[i] = new Label();
            }

            Label defaultLabel = new Label();
            mv.visitTableSwitchInsn(1, structInfo.getFieldCount(), defaultLabel, labels);
            for (int i = 0; i < labels.length; i++) {
                StructField field = structInfo.getFields().get(i);
                Label label = labels[i];
                mv.visitLabel(label);
                // The null check on the value decides between unset and set, so setting null
                // clears a primitive's presence bit instead of failing on unboxing.
                mv.visitVarInsn(ALOAD, 2);

                Label labelHandleNonNullValue = new Label();
                mv.visitJumpInsn(IFNONNULL, labelHandleNonNullValue);

                Label labelHandleNullValue = new Label();
                mv.visitLabel(labelHandleNullValue);
                mv.visitVarInsn(ALOAD, 0);
                mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, "unset" + field.getNameForMethodNameGeneration(), "()V");

                // After each case control jumps to defaultLabel, whose only successor here is
                // RETURN.
                mv.visitJumpInsn(GOTO, defaultLabel);

                mv.visitLabel(labelHandleNonNullValue);
                mv.visitVarInsn(ALOAD, 0);
                mv.visitVarInsn(ALOAD, 2);

                if (field.getMetadata().getJavaClass().isPrimitive()) {
                    String wrapperInternalName = field.getMetadata().getJavaObjectType().getInternalName();
                    // A value of the wrong wrapper type fails with ClassCastException before
                    // unboxing.
                    mv.visitTypeInsn(CHECKCAST, wrapperInternalName);
                    // The unboxing method name comes from TypeUtils for the field's primitive
                    // class.
                    mv.visitMethodInsn(INVOKEVIRTUAL, wrapperInternalName, TypeUtils.unboxMethodName(field.getMetadata().getJavaClass()),
                            "()" + field.getMetadata().getJavaType().getDescriptor());
                } else {
                    mv.visitTypeInsn(CHECKCAST, field.getMetadata().getJavaType().getInternalName());
                }

                mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, "set" + field.getNameForMethodNameGeneration(), "("
                        + field.getMetadata().getJavaType().getDescriptor() + ")V");
                mv.visitJumpInsn(GOTO, defaultLabel);
            }

            mv.visitLabel(defaultLabel);
        }

        mv.visitInsn(RETURN);

        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);
        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelStart, labelEnd, 0);
        mv.visitLocalVariable("field", _fieldsEnumType.getDescriptor(), null, labelStart, labelEnd, 1);
        mv.visitLocalVariable("value", "Ljava/lang/Object;", null, labelStart, labelEnd, 2);

        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits setXIsSet(boolean) for a primitive field, writing the flag into the BitSet at this
     * field's index.
     */
    private void methodSetPrimitiveIsSet(StructField field, int primitiveIndex) {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "set" + field.getNameForMethodNameGeneration() + "IsSet", "(Z)V", null, null);
        mv.visitCode();
        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, generatedClassInternalName, structNaming.fieldSetFlags(), "Ljava/util/BitSet;");
        CodeGenUtils.pushIntConstant(mv, primitiveIndex);
        mv.visitVarInsn(ILOAD, 1);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/BitSet", "set", "(IZ)V");
        Label labelReturn = new Label();
        mv.visitLabel(labelReturn);
        mv.visitInsn(RETURN);

        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);
        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelStart, labelEnd, 0);
        mv.visitLocalVariable("value", "Z", null, labelStart, labelEnd, 1);

        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits setXIsSet(boolean) for a reference field: false clears the field to null, true returns
     * with the value unchanged, since presence is just non-null.
     */
    private void methodSetReferenceIsSet(StructField field) {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "set" + field.getNameForMethodNameGeneration() + "IsSet", "(Z)V", null, null);
        mv.visitCode();
        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        mv.visitVarInsn(ILOAD, 1);
        Label labelReturn = new Label();
        mv.visitJumpInsn(IFNE, labelReturn);

        Label labelSet = new Label();
        mv.visitLabel(labelSet);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitInsn(ACONST_NULL);
        mv.visitFieldInsn(PUTFIELD, generatedClassInternalName, field.getName(), field.getMetadata().getJavaType().getDescriptor());

        mv.visitLabel(labelReturn);
        mv.visitInsn(RETURN);
        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);
        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelStart, labelEnd, 0);
        mv.visitLocalVariable("value", "Z", null, labelStart, labelEnd, 1);

        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits isSetX for a primitive field by reading its bit from the presence BitSet.
     */
    private void methodPrimitiveIsSet(StructField field, int primitiveIndex) {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "isSet" + field.getNameForMethodNameGeneration(), "()Z", null, null);
        mv.visitCode();
        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, generatedClassInternalName, structNaming.fieldSetFlags(), "Ljava/util/BitSet;");
        CodeGenUtils.pushIntConstant(mv, primitiveIndex);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/BitSet", "get", "(I)Z");
        mv.visitInsn(IRETURN);
        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);
        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelStart, labelEnd, 0);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits isSetX for a reference field: true exactly when the field is non-null.
     */
    private void methodReferenceIsSet(StructField field) {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "isSet" + field.getNameForMethodNameGeneration(), "()Z", null, null);
        mv.visitCode();
        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, generatedClassInternalName, field.getName(), field.getMetadata().getJavaType().getDescriptor());

        Label labelNull = new Label();
        mv.visitJumpInsn(IFNULL, labelNull);
        mv.visitInsn(ICONST_1);
        mv.visitInsn(IRETURN);
        mv.visitLabel(labelNull);
        mv.visitInsn(ICONST_0);
        mv.visitInsn(IRETURN);

        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);
        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelStart, labelEnd, 0);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits unsetX for a reference field by storing null.
     */
    private void methodReferenceUnsetter(StructField field) {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "unset" + field.getNameForMethodNameGeneration(), "()V", null, null);
        mv.visitCode();
        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitInsn(ACONST_NULL);
        mv.visitFieldInsn(PUTFIELD, generatedClassInternalName, field.getName(), field.getMetadata().getJavaType().getDescriptor());

        Label labelReturn = new Label();
        mv.visitLabel(labelReturn);
        mv.visitInsn(RETURN);
        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);
        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelStart, labelEnd, 0);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits unsetX for a primitive field by clearing its presence bit; the stored value stays as
     * it was.
     */
    private void methodPrimitiveUnsetter(StructField field, int primitiveIndex) {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "unset" + field.getNameForMethodNameGeneration(), "()V", null, null);
        mv.visitCode();
        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, generatedClassInternalName, structNaming.fieldSetFlags(), "Ljava/util/BitSet;");
        CodeGenUtils.pushIntConstant(mv, primitiveIndex);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/BitSet", "clear", "(I)V");
        Label labelReturn = new Label();
        mv.visitLabel(labelReturn);
        mv.visitInsn(RETURN);
        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);
        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelStart, labelEnd, 0);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits setX for a reference field; storing null is allowed and makes the field unset.
     */
    private void methodReferenceSetter(StructField field) {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "set" + field.getNameForMethodNameGeneration(), "(" + field.getMetadata().getJavaType().getDescriptor()
                + ")V", null, null);
        mv.visitCode();
        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitFieldInsn(PUTFIELD, generatedClassInternalName, field.getName(), field.getMetadata().getJavaType().getDescriptor());
        Label labelReturn = new Label();
        mv.visitLabel(labelReturn);
        mv.visitInsn(RETURN);
        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);
        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelStart, labelEnd, 0);
        mv.visitLocalVariable(field.getName(), field.getMetadata().getJavaType().getDescriptor(), null, labelStart, labelEnd, 1);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits setX for a primitive field: stores the value, then calls setXIsSet(true) so the
     * presence bit follows every assignment.
     */
    private void methodPrimitiveSetter(StructField field) {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "set" + field.getNameForMethodNameGeneration(), "(" + field.getMetadata().getJavaType().getDescriptor()
                + ")V", null, null);
        mv.visitCode();
        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        mv.visitVarInsn(ALOAD, 0);
        // The load opcode matches the primitive type, for example a long argument loads with
        // LLOAD.
        mv.visitVarInsn(CodeGenUtils.loadOpCodeFor(field.getMetadata().getJavaType()), 1);
        mv.visitFieldInsn(PUTFIELD, generatedClassInternalName, field.getName(), field.getMetadata().getJavaType().getDescriptor());

        Label labelSetIsSet = new Label();
        mv.visitLabel(labelSetIsSet);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitInsn(ICONST_1);
        mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, "set" + field.getNameForMethodNameGeneration() + "IsSet", "(Z)V");

        Label labelReturn = new Label();
        mv.visitLabel(labelReturn);
        mv.visitInsn(RETURN);
        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);
        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelStart, labelEnd, 0);
        mv.visitLocalVariable(field.getName(), field.getMetadata().getJavaType().getDescriptor(), null, labelStart, labelEnd, 1);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits getX, returning the raw field with the return opcode for its type; no presence check
     * is made.
     */
    private void methodGetter(StructField field) {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "get" + field.getNameForMethodNameGeneration(), "()" + field.getMetadata().getJavaType().getDescriptor(),
                null, null);
        mv.visitCode();
        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, generatedClassInternalName, field.getName(), field.getMetadata().getJavaType().getDescriptor());
        mv.visitInsn(CodeGenUtils.returnOpCodeFor(field.getMetadata().getJavaType()));
        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);
        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelStart, labelEnd, 0);
        mv.visitMaxs(1, 1);
        mv.visitEnd();
    }

    /**
     * Emits deepCopy, which builds a new struct through the copy constructor.
     */
    private void methodDeepCopy() {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "deepCopy", "()" + generatedClassDescriptor, null, null);
        mv.visitCode();
        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        mv.visitTypeInsn(NEW, generatedClassInternalName);
        mv.visitInsn(DUP);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, generatedClassInternalName, "<init>", "(" + generatedClassDescriptor + ")V");
        mv.visitInsn(ARETURN);
        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);
        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelStart, labelEnd, 0);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits code copying the value in slot valueAt into a new value stored in resultIndex,
     * recursing into lists, maps and structs; scratch slots start at stackFrom. For a list of
     * lists copied with (2, 3, 4), the outer level uses slots 4 to 6 and passes 7 down, so the
     * inner level uses 7 to 9 and passes 10.
     */
    private void generateCollectionEntryCopyCode(MethodVisitor mv, ThriftMetaData metaData, int valueAt, int resultIndex, int stackFrom) {
        LocalVariableIndexManager varIndexs = new LocalVariableIndexManager(stackFrom);
        switch (metaData.getType()) {
            case LIST: {
                int elementAt = varIndexs.nextSingle();
                int iteratorAt = varIndexs.nextSingle();
                int elementResultAt = varIndexs.nextSingle();
                int elementStackFrom = varIndexs.nextSingle();
                ThriftMetaData elementMetaData = ((ThriftMetaData.ThriftListMetaData) metaData).getElementMetaData();

                // A new ArrayList is the result regardless of the source List implementation.
                mv.visitTypeInsn(NEW, "java/util/ArrayList");
                mv.visitInsn(DUP);
                mv.visitMethodInsn(INVOKESPECIAL, "java/util/ArrayList", "<init>", "()V");
                mv.visitVarInsn(ASTORE, resultIndex);
                mv.visitVarInsn(ALOAD, valueAt);
                mv.visitMethodInsn(INVOKEINTERFACE, "java/util/List", "iterator", "()Ljava/util/Iterator;");
                mv.visitVarInsn(ASTORE, iteratorAt);
                Label labelCheckHasNext = new Label();
                mv.visitJumpInsn(GOTO, labelCheckHasNext);
                Label labelHandleNextElement = new Label();
                mv.visitLabel(labelHandleNextElement);
                mv.visitVarInsn(ALOAD, iteratorAt);
                mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Iterator", "next", "()Ljava/lang/Object;");
                // Each element is cast to its Thrift wrapper type and stored so the recursive copy
                // can read it from elementAt.
                mv.visitTypeInsn(CHECKCAST, elementMetaData.getJavaObjectType().getInternalName());
                mv.visitVarInsn(ASTORE, elementAt);
                generateCollectionEntryCopyCode(mv, elementMetaData, elementAt, elementResultAt, elementStackFrom);
                mv.visitVarInsn(ALOAD, resultIndex);
                mv.visitVarInsn(ALOAD, elementResultAt);
                mv.visitMethodInsn(INVOKEINTERFACE, "java/util/List", "add", "(Ljava/lang/Object;)Z");
                mv.visitInsn(POP);

                mv.visitLabel(labelCheckHasNext);
                mv.visitVarInsn(ALOAD, iteratorAt);
                mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Iterator", "hasNext", "()Z");
                mv.visitJumpInsn(IFNE, labelHandleNextElement);

                break;
            }
            // Maps copy into a new HashMap, copying every key and value with the same recursion.
            case MAP: {
                int mapEntryIndex = varIndexs.nextSingle();
                int iteratorAt = varIndexs.nextSingle();
                int entryKeyIndex = varIndexs.nextSingle();
                int entryKeyResultIndex = varIndexs.nextSingle();
                int entryValueIndex = varIndexs.nextSingle();
                int entryValueResultIndex = varIndexs.nextSingle();
                int entryStackFrom = varIndexs.nextSingle();

                ThriftMetaData keyMetaData = ((ThriftMetaData.ThriftMapMetaData) metaData).getKeyMetaData();
                ThriftMetaData valueMetaData = ((ThriftMetaData.ThriftMapMetaData) metaData).getValueMetaData();

                mv.visitTypeInsn(NEW, "java/util/HashMap");
                mv.visitInsn(DUP);
                mv.visitMethodInsn(INVOKESPECIAL, "java/util/HashMap", "<init>", "()V");
                mv.visitVarInsn(ASTORE, resultIndex);
                mv.visitVarInsn(ALOAD, valueAt);
                mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map", "entrySet", "()Ljava/util/Set;");
                mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Set", "iterator", "()Ljava/util/Iterator;");
                mv.visitVarInsn(ASTORE, iteratorAt);
                Label labelCheckHasNext = new Label();
                mv.visitJumpInsn(GOTO, labelCheckHasNext);
                Label labelHandleNextElement = new Label();
                mv.visitLabel(labelHandleNextElement);
                mv.visitVarInsn(ALOAD, iteratorAt);
                mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Iterator", "next", "()Ljava/lang/Object;");
                mv.visitTypeInsn(CHECKCAST, "java/util/Map$Entry");
                mv.visitVarInsn(ASTORE, mapEntryIndex);
                mv.visitVarInsn(ALOAD, mapEntryIndex);
                mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map$Entry", "getKey", "()Ljava/lang/Object;");
                mv.visitTypeInsn(CHECKCAST, keyMetaData.getJavaObjectType().getInternalName());
                mv.visitVarInsn(ASTORE, entryKeyIndex);
                // Key and value share entryStackFrom because the key's copy is already stored in
                // entryKeyResultIndex, a slot below that range, before the value copy starts.
                generateCollectionEntryCopyCode(mv, keyMetaData, entryKeyIndex, entryKeyResultIndex, entryStackFrom);
                mv.visitVarInsn(ALOAD, mapEntryIndex);
                mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map$Entry", "getValue", "()Ljava/lang/Object;");
                mv.visitTypeInsn(CHECKCAST, valueMetaData.getJavaObjectType().getInternalName());
                mv.visitVarInsn(ASTORE, entryValueIndex);
                generateCollectionEntryCopyCode(mv, valueMetaData, entryValueIndex, entryValueResultIndex, entryStackFrom);
                mv.visitVarInsn(ALOAD, resultIndex);
                mv.visitVarInsn(ALOAD, entryKeyResultIndex);
                mv.visitVarInsn(ALOAD, entryValueResultIndex);
                mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
                mv.visitInsn(POP);

                mv.visitLabel(labelCheckHasNext);
                mv.visitVarInsn(ALOAD, iteratorAt);
                mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Iterator", "hasNext", "()Z");
                mv.visitJumpInsn(IFNE, labelHandleNextElement);

                break;
            }
            // Nested structs are copied through their generated copy constructor, so struct copies
            // recurse through the struct classes.
            case STRUCT:
                mv.visitTypeInsn(NEW, metaData.getJavaType().getInternalName());
                mv.visitInsn(DUP);
                mv.visitVarInsn(ALOAD, valueAt);
                mv.visitMethodInsn(INVOKESPECIAL, metaData.getJavaType().getInternalName(), "<init>",
                        getMethodDescriptor(Type.VOID_TYPE, metaData.getJavaType()));
                mv.visitVarInsn(ASTORE, resultIndex);
                break;
            // All other types share the same reference between original and copy.
            default:
                mv.visitVarInsn(ALOAD, valueAt);
                mv.visitVarInsn(ASTORE, resultIndex);
                break;
        }
    }

    /**
     * Emits the copy of one field from other (slot 1) into this (slot 0); containers and structs
     * go through generateCollectionEntryCopyCode with source in slot 2, result in 3 and scratch
     * from 4.
     */
    private void generateFieldCopyCode(StructField field, MethodVisitor mv) {
        ThriftMetaData metaData = field.getMetadata();
        switch (metaData.getType()) {
            case LIST:
            case MAP:
            case STRUCT:
                mv.visitVarInsn(ALOAD, 1);
                mv.visitFieldInsn(GETFIELD, generatedClassInternalName, field.getName(), field.getMetadata().getJavaType().getDescriptor());
                mv.visitVarInsn(ASTORE, 2);
                generateCollectionEntryCopyCode(mv, metaData, 2, 3, 4);
                mv.visitVarInsn(ALOAD, 0);
                mv.visitVarInsn(ALOAD, 3);
                mv.visitFieldInsn(PUTFIELD, generatedClassInternalName, field.getName(), field.getMetadata().getJavaType().getDescriptor());
                break;
            default:
                mv.visitVarInsn(ALOAD, 0);
                mv.visitVarInsn(ALOAD, 1);
                mv.visitFieldInsn(GETFIELD, generatedClassInternalName, field.getName(), field.getMetadata().getJavaType().getDescriptor());
                mv.visitFieldInsn(PUTFIELD, generatedClassInternalName, field.getName(), field.getMetadata().getJavaType().getDescriptor());
                break;

        }
    }

    /**
     * Emits the copy constructor used by deepCopy: presence bits are copied, primitives are copied
     * directly, and each set reference field is deep-copied.
     */
    private void copyConstructor() {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "(" + generatedClassDescriptor + ")V", null, null);
        mv.visitCode();
        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        mv.visitVarInsn(ALOAD, 0);
        // The superclass constructor must match the superclass chosen in generateStructClass.
        mv.visitMethodInsn(INVOKESPECIAL, exception ? AsmType.of(TException.class).getInternalName() : "java/lang/Object", "<init>", "()V");
        Label labelInit = new Label();
        mv.visitLabel(labelInit);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitTypeInsn(NEW, "java/util/BitSet");
        mv.visitInsn(DUP);
        // The BitSet is created with the primitive field count as its initial size.
        mv.visitIntInsn(BIPUSH, structInfo.getPrimitiveFieldCount());
        mv.visitMethodInsn(INVOKESPECIAL, "java/util/BitSet", "<init>", "(I)V");
        mv.visitFieldInsn(PUTFIELD, generatedClassInternalName, structNaming.fieldSetFlags(), "Ljava/util/BitSet;");
        Label labelClear = new Label();
        mv.visitLabel(labelClear);
        mv.visitLineNumber(943, labelClear);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, generatedClassInternalName, structNaming.fieldSetFlags(), "Ljava/util/BitSet;");
        // The new BitSet is cleared and then ORed with the source's, giving it exactly the
        // source's presence bits.
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/BitSet", "clear", "()V");
        Label labelOr = new Label();
        mv.visitLabel(labelOr);
        mv.visitLineNumber(944, labelOr);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, generatedClassInternalName, structNaming.fieldSetFlags(), "Ljava/util/BitSet;");
        mv.visitVarInsn(ALOAD, 1);
        mv.visitFieldInsn(GETFIELD, generatedClassInternalName, structNaming.fieldSetFlags(), "Ljava/util/BitSet;");
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/BitSet", "or", "(Ljava/util/BitSet;)V");
        Label label = new Label();
        for (StructField field : structInfo.getFields()) {
            mv.visitLabel(label);
            label = new Label();

            // Primitive values are copied whether set or not; presence comes from the BitSet
            // already copied.
            if (field.getMetadata().getJavaClass().isPrimitive()) {
                mv.visitVarInsn(ALOAD, 0);
                mv.visitVarInsn(ALOAD, 1);
                mv.visitFieldInsn(GETFIELD, generatedClassInternalName, field.getName(), field.getMetadata().getJavaType().getDescriptor());
                mv.visitFieldInsn(PUTFIELD, generatedClassInternalName, field.getName(), field.getMetadata().getJavaType().getDescriptor());
                continue;
            }

            // A reference field is copied only when the source's isSet says it is non-null, so the
            // deep copy code never iterates or copies a null value; unset fields stay null.
            mv.visitVarInsn(ALOAD, 1);
            mv.visitMethodInsn(INVOKEVIRTUAL, generatedClassInternalName, "isSet" + field.getNameForMethodNameGeneration(), "()Z");
            mv.visitJumpInsn(IFEQ, label);
            generateFieldCopyCode(field, mv);
        }
        mv.visitLabel(label);
        mv.visitInsn(RETURN);
        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Declares the static int[] that caches the switch table built by switchTable.
     */
    private void declareSyntheticFields() {
        FieldVisitor fv = cw.visitField(ACC_PRIVATE + ACC_STATIC + ACC_SYNTHETIC, structNaming._fieldsEnumSwitchTable(), "[I", null, null);
        fv.visitEnd();
    }

    /**
     * Declares the public metaDataMap filled in the static initializer with one entry per field.
     */
    private void declareMetaDataMap() {
        FieldVisitor fv = cw.visitField(ACC_STATIC + ACC_PUBLIC + ACC_FINAL, "metaDataMap", "Ljava/util/Map;", "Ljava/util/Map<L" + generatedClassInternalName
                + "$_Fields;Lorg/apache/thrift/meta_data/ThriftMetaData;>;", null);
        fv.visitEnd();
    }

    /**
     * Declares the presence BitSet that backs isSet for primitive fields.
     */
    private void declareIsSetBitVector() {
        FieldVisitor fv = cw.visitField(ACC_PRIVATE, structNaming.fieldSetFlags(), Type.getDescriptor(BitSet.class), null, null);
        fv.visitEnd();
    }

    /**
     * Declares one static int constant per primitive field, numbered from 0 in getPrimitiveFields
     * order; a field userId becomes __USERID_ISSET_ID because toUpperCase adds no separators.
     */
    private void declarePrimitiveIsSetIndex() {
        int primitiveFieldCount = 0;
        for (StructField field : structInfo.getPrimitiveFields()) {
            FieldVisitor fv = cw.visitField(ACC_PRIVATE + ACC_FINAL + ACC_STATIC, "__" + field.getName().toUpperCase() + "_ISSET_ID", "I", null,
                    new Integer(primitiveFieldCount++));
            fv.visitEnd();
        }
    }

    /**
     * Declares one private instance field per struct field, using the Thrift-side Java type and
     * its generic signature.
     */
    private void declareFields() {
        for (StructField field : structInfo.getFields()) {
            FieldVisitor fv = cw.visitField(ACC_PRIVATE, field.getName(), field.getMetadata().getJavaType().getDescriptor(), field.getTypeSignature(), null);
            fv.visitEnd();
        }
    }

    /**
     * Declares the static map from scheme class to scheme factory used by read and write.
     */
    private void declareSchemeMap() {
        FieldVisitor fv = cw.visitField(ACC_PRIVATE + ACC_STATIC + ACC_FINAL, "schemes", "Ljava/util/Map;",
                "Ljava/util/Map<Ljava/lang/Class<+Lorg/apache/thrift/scheme/IScheme;>;Lorg/apache/thrift/scheme/SchemeFactory;>;", null);
        fv.visitEnd();
    }

    /**
     * Declares STRUCT_DESC and one NAME_FIELD_DESC per field; the static initializer assigns them.
     */
    private void declareFieldDescriptors() {
        FieldVisitor fv = cw.visitField(ACC_STATIC + ACC_FINAL, "STRUCT_DESC", "Lorg/apache/thrift/protocol/TStruct;", null, null);
        fv.visitEnd();

        for (StructField field : structInfo.getFields()) {
            fv = cw.visitField(ACC_STATIC + ACC_FINAL, field.getUpperCaseName() + "_FIELD_DESC", "Lorg/apache/thrift/protocol/TField;", null, null);
            fv.visitEnd();
        }
    }

    /**
     * Records the scheme, factory and _Fields classes as nested members in the InnerClasses
     * attribute; the classes themselves come from the generators called in generate.
     */
    private void declareInnerClasses() {
        cw.visitInnerClass(generatedClassInternalName + "$StandardScheme", generatedClassInternalName, "StandardScheme", ACC_PRIVATE + ACC_STATIC);
        cw.visitInnerClass(generatedClassInternalName + "$StandardSchemeFactory", generatedClassInternalName, "StandardSchemeFactory", ACC_PRIVATE + ACC_STATIC);
        cw.visitInnerClass(generatedClassInternalName + "$TupleScheme", generatedClassInternalName, "TupleScheme", ACC_PRIVATE + ACC_STATIC);
        cw.visitInnerClass(generatedClassInternalName + "$TupleSchemeFactory", generatedClassInternalName, "TupleSchemeFactory", ACC_PRIVATE + ACC_STATIC);

        cw.visitInnerClass(generatedClassInternalName + "$_Fields", generatedClassInternalName, "_Fields", ACC_PUBLIC + ACC_STATIC + ACC_FINAL + ACC_ENUM);
    }

    /**
     * Emits the static initializer: struct and field descriptors, the schemes map, and the field
     * metadata map, which is then registered with Thrift's FieldMetaData.
     */
    private void staticInitializer() {
        MethodVisitor mv = cw.visitMethod(ACC_STATIC, "<clinit>", "()V", null, null);
        mv.visitCode();
        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        mv.visitTypeInsn(NEW, "org/apache/thrift/protocol/TStruct");
        mv.visitInsn(DUP);
        // The struct descriptor name is the struct name passed through NameUtils.toConstantName.
        mv.visitLdcInsn(NameUtils.toConstantName(structInfo.getName()));
        mv.visitMethodInsn(INVOKESPECIAL, "org/apache/thrift/protocol/TStruct", "<init>", "(Ljava/lang/String;)V");
        mv.visitFieldInsn(PUTSTATIC, generatedClassInternalName, "STRUCT_DESC", "Lorg/apache/thrift/protocol/TStruct;");

        for (StructField field : structInfo.getFields()) {
            Label label = new Label();
            mv.visitLabel(label);
            mv.visitTypeInsn(NEW, "org/apache/thrift/protocol/TField");
            mv.visitInsn(DUP);
            mv.visitLdcInsn(field.getName());
            // Arguments for TField(String, byte, short): field name, Thrift type code and field
            // id.
            mv.visitIntInsn(BIPUSH, field.getMetadata().getTType());
            CodeGenUtils.pushIntConstant(mv, field.getFieldId());
            mv.visitMethodInsn(INVOKESPECIAL, "org/apache/thrift/protocol/TField", "<init>", "(Ljava/lang/String;BS)V");
            mv.visitFieldInsn(PUTSTATIC, generatedClassInternalName, field.getUpperCaseName() + "_FIELD_DESC", "Lorg/apache/thrift/protocol/TField;");
        }

        Label labelSchemesInit = new Label();
        mv.visitLabel(labelSchemesInit);
        // Each scheme class maps to a new factory instance of the matching generated factory
        // class.
        mv.visitTypeInsn(NEW, "java/util/HashMap");
        mv.visitInsn(DUP);
        mv.visitMethodInsn(INVOKESPECIAL, "java/util/HashMap", "<init>", "()V");
        mv.visitFieldInsn(PUTSTATIC, generatedClassInternalName, "schemes", "Ljava/util/Map;");

        String standardSchemeFactoryInternalName = structNaming.standardSchemeFactoryClassInternalName();

        Type standardSchemeFactoryType = Type.getObjectType(standardSchemeFactoryInternalName);

        Label labelStandardScheme = new Label();
        mv.visitLabel(labelStandardScheme);
        mv.visitFieldInsn(GETSTATIC, generatedClassInternalName, "schemes", "Ljava/util/Map;");
        mv.visitLdcInsn(org.objectweb.asm.Type.getType(StandardScheme.class));
        mv.visitTypeInsn(NEW, standardSchemeFactoryInternalName);
        mv.visitInsn(DUP);
        // The factory constructor takes its own type as its only parameter, and null is passed for
        // it.
        mv.visitInsn(ACONST_NULL);
        mv.visitMethodInsn(INVOKESPECIAL, standardSchemeFactoryInternalName, "<init>", getMethodDescriptor(Type.VOID_TYPE, standardSchemeFactoryType));
        mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
        mv.visitInsn(POP);

        String tupleSchemeFactoryInternalName = structNaming.tupleSchemeFactoryClassInternalName();
        Type tupleSchemeFactoryType = Type.getObjectType(tupleSchemeFactoryInternalName);

        Label labelTupleScheme = new Label();
        mv.visitLabel(labelTupleScheme);
        mv.visitFieldInsn(GETSTATIC, generatedClassInternalName, "schemes", "Ljava/util/Map;");
        mv.visitLdcInsn(org.objectweb.asm.Type.getType(TupleScheme.class));
        mv.visitTypeInsn(NEW, tupleSchemeFactoryInternalName);
        mv.visitInsn(DUP);
        mv.visitInsn(ACONST_NULL);
        mv.visitMethodInsn(INVOKESPECIAL, tupleSchemeFactoryInternalName, "<init>", getMethodDescriptor(Type.VOID_TYPE, tupleSchemeFactoryType));
        mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
        mv.visitInsn(POP);

        Label labelTmpMap = new Label();
        mv.visitLabel(labelTmpMap);
        // The metadata map is an EnumMap keyed by _Fields and kept in slot 0, free because the
        // static initializer has no this.
        mv.visitTypeInsn(NEW, "java/util/EnumMap");
        mv.visitInsn(DUP);
        mv.visitLdcInsn(_fieldsEnumType);
        mv.visitMethodInsn(INVOKESPECIAL, "java/util/EnumMap", "<init>", "(Ljava/lang/Class;)V");
        mv.visitVarInsn(ASTORE, 0);

        for (StructField field : structInfo.getFields()) {
            Label label0 = new Label();
            mv.visitLabel(label0);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitFieldInsn(GETSTATIC, _fieldsEnumType.getInternalName(), field.getUpperCaseName(), _fieldsEnumType.getDescriptor());
            // Stack per entry: map, enum constant, then a FieldMetaData built from the field name,
            // a fixed byte and the value metadata tree.
            mv.visitTypeInsn(NEW, "org/apache/thrift/meta_data/FieldMetaData");
            mv.visitInsn(DUP);
            mv.visitLdcInsn(field.getName());
            mv.visitInsn(ICONST_3);
            generateFieldMetadata(mv, field.getMetadata());
            mv.visitMethodInsn(INVOKESPECIAL, "org/apache/thrift/meta_data/FieldMetaData", "<init>",
                    "(Ljava/lang/String;BLorg/apache/thrift/meta_data/FieldValueMetaData;)V");
            Label label1 = new Label();
            mv.visitLabel(label1);
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
            mv.visitInsn(POP);
        }

        Label labelUnmodifiable = new Label();
        mv.visitLabel(labelUnmodifiable);
        mv.visitVarInsn(ALOAD, 0);
        // Only an unmodifiable view is published, so metaDataMap cannot be changed after
        // initialization.
        mv.visitMethodInsn(INVOKESTATIC, "java/util/Collections", "unmodifiableMap", "(Ljava/util/Map;)Ljava/util/Map;");
        mv.visitFieldInsn(PUTSTATIC, generatedClassInternalName, "metaDataMap", "Ljava/util/Map;");

        Label labelAddStructMeta = new Label();
        mv.visitLabel(labelAddStructMeta);
        mv.visitLdcInsn(generatedType);
        mv.visitFieldInsn(GETSTATIC, generatedClassInternalName, "metaDataMap", "Ljava/util/Map;");
        // Registers the map under the struct class so Thrift's FieldMetaData can return it for
        // this struct.
        mv.visitMethodInsn(INVOKESTATIC, "org/apache/thrift/meta_data/FieldMetaData", "addStructMetaDataMap", "(Ljava/lang/Class;Ljava/util/Map;)V");

        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);
        mv.visitInsn(RETURN);
        Label labelLocalEnd = new Label();
        mv.visitLabel(labelLocalEnd);
        mv.visitLocalVariable("tmpMap", "Ljava/util/Map;", "Ljava/util/Map<" + _fieldsEnumType.getDescriptor() + "Lorg/apache/thrift/meta_data/ThriftMetaData;>;",
                labelTmpMap, labelLocalEnd, 0);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Recursively emits the construction of Thrift value metadata for a type, leaving one built
     * object on the stack; a map of string to list of i32 pushes an unfinished MapMetaData, builds
     * the key's FieldValueMetaData, builds the value's ListMetaData around its element, then calls
     * the MapMetaData constructor with all three.
     */
    private void generateFieldMetadata(MethodVisitor mv, ThriftMetaData metaData) {
        Label label = new Label();
        mv.visitLabel(label);

        switch (metaData.getType()) {
            case LIST:
                mv.visitTypeInsn(NEW, "org/apache/thrift/meta_data/ListMetaData");
                mv.visitInsn(DUP);
                mv.visitIntInsn(BIPUSH, TType.LIST);
                generateFieldMetadata(mv, ((ThriftMetaData.ThriftListMetaData) metaData).getElementMetaData());
                mv.visitMethodInsn(INVOKESPECIAL, "org/apache/thrift/meta_data/ListMetaData", "<init>",
                        "(BLorg/apache/thrift/meta_data/FieldValueMetaData;)V");
                break;
            case MAP: {
                mv.visitTypeInsn(NEW, "org/apache/thrift/meta_data/MapMetaData");
                mv.visitInsn(DUP);
                mv.visitIntInsn(BIPUSH, TType.MAP);
                ThriftMetaData.ThriftMapMetaData mapMetaData = (ThriftMetaData.ThriftMapMetaData) metaData;
                generateFieldMetadata(mv, mapMetaData.getKeyMetaData());
                generateFieldMetadata(mv, mapMetaData.getValueMetaData());
                mv.visitMethodInsn(INVOKESPECIAL, "org/apache/thrift/meta_data/MapMetaData", "<init>",
                        "(BLorg/apache/thrift/meta_data/FieldValueMetaData;Lorg/apache/thrift/meta_data/FieldValueMetaData;)V");
                break;
            }
            case STRUCT:
                mv.visitTypeInsn(NEW, "org/apache/thrift/meta_data/StructMetaData");
                mv.visitInsn(DUP);
                mv.visitIntInsn(BIPUSH, TType.STRUCT);
                // Struct metadata carries the nested struct class as a class literal.
                mv.visitLdcInsn(metaData.getJavaType());
                mv.visitMethodInsn(INVOKESPECIAL, "org/apache/thrift/meta_data/StructMetaData", "<init>", "(BLjava/lang/Class;)V");
                break;
            default:
                mv.visitTypeInsn(NEW, "org/apache/thrift/meta_data/FieldValueMetaData");
                mv.visitInsn(DUP);
                mv.visitIntInsn(BIPUSH, metaData.getTType());
                mv.visitMethodInsn(INVOKESPECIAL, "org/apache/thrift/meta_data/FieldValueMetaData", "<init>", "(B)V");
                break;
        }
    }

    /**
     * Emits the no-argument constructor: superclass constructor, a new presence BitSet, then each
     * field that has a default value is assigned through its setter.
     */
    private void defaultConstructor() {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        mv.visitCode();
        Label labelStart = new Label();
        mv.visitLabel(labelStart);
        mv.visitVarInsn(ALOAD, 0);
        // Superclass must match the choice in generateStructClass.
        mv.visitMethodInsn(INVOKESPECIAL, exception ? AsmType.of(TException.class).getInternalName() : "java/lang/Object", "<init>", "()V");
        Label labelInit = new Label();
        mv.visitLabel(labelInit);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitTypeInsn(NEW, "java/util/BitSet");
        mv.visitInsn(DUP);
        // The BitSet starts with the primitive field count as its initial size.
        CodeGenUtils.pushIntConstant(mv, structInfo.getPrimitiveFieldCount());
        mv.visitMethodInsn(INVOKESPECIAL, "java/util/BitSet", "<init>", "(I)V");
        mv.visitFieldInsn(PUTFIELD, generatedClassInternalName, structNaming.fieldSetFlags(), "Ljava/util/BitSet;");

        for (StructField field : structInfo.getFields()) {
            if (!field.hasDefaultValue()) {
                continue;
            }
            Type fieldType = field.getMetadata().getJavaType();
            mv.visitVarInsn(ALOAD, 0);
            // Defaults go through the setter, so a defaulted primitive field counts as set from
            // construction.
            CodeGenUtils.pushConstant(mv, fieldType, field.getDefaultValue());
            // INVOKESPECIAL calls this class's own setter directly, without virtual dispatch.
            mv.visitMethodInsn(INVOKESPECIAL, generatedClassInternalName, "set" + field.getNameForMethodNameGeneration(), getMethodDescriptor(Type.VOID_TYPE,
                    fieldType));
        }
        Label labelReturn = new Label();
        mv.visitLabel(labelReturn);
        mv.visitInsn(RETURN);
        Label labelEnd = new Label();
        mv.visitLabel(labelEnd);
        mv.visitLocalVariable("this", generatedClassDescriptor, null, labelStart, labelEnd, 0);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }
}
