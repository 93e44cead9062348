/*
 * Uses ASM to build, define and verify a Thrift StandardScheme subclass for one generated struct
 * type. generate() creates the class writer and stores it in the cw field, which every other
 * emitter method uses, so those methods only work while generate() runs. The class gets four
 * parts: a private constructor, a typed write that walks the struct's fields in order, a typed
 * read that loops over wire fields with a switch on field id, and bridge methods plus an accessor
 * constructor. writeValue and readElement recurse through list, map and struct metadata. For each
 * level they take local variable slots from a LocalVariableIndexManager that starts where the
 * caller's slots end.
 */
package com.nhncorp.lucy.bloc.thrift.cg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.clazz.AsmType;
import com.nhncorp.lucy.bloc.core.clazz.BlocClassWriter;
import com.nhncorp.lucy.bloc.core.clazz.CodeGenUtils;
import com.nhncorp.lucy.bloc.core.clazz.DefiningClassLoader;
import com.nhncorp.lucy.bloc.core.clazz.TypeUtils;
import com.nhncorp.lucy.bloc.thrift.ThriftMetaData;
import com.nhncorp.lucy.bloc.thrift.factory.ClassNaming;
import com.nhncorp.lucy.bloc.thrift.factory.StructField;
import com.nhncorp.lucy.bloc.thrift.factory.StructInfo;

import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Implements Opcodes only so the ASM opcode and access-flag constants can be used without
 * qualification.
 */
class StandardSchemeClassGenerator implements Opcodes {

    /**
     * ASM types for Thrift classes whose internal names appear in the emitted instructions.
     */
    private static final Type T_PROTOCOL_UTIL_TYPE = AsmType.of(TProtocolUtil.class);
    private static final Type T_FIELD_TYPE = AsmType.of(TField.class);
    private static final Type T_LIST_TYPE = AsmType.of(TList.class);
    private static final Type T_MAP_TYPE = AsmType.of(TMap.class);
    private static final Type T_PROTOCOL_TYPE = AsmType.of(TProtocol.class);

    /**
     * The generated struct class that the scheme serializes; its getters, setters, validate and
     * static descriptor fields are called by name.
     */
    private final Type structType;
    private final Type schemeType;
    private final ClassNaming.StructNaming naming;
    private final StructInfo structInfo;
    private final DefiningClassLoader classLoader;
    /**
     * Created anew by each generate() call; the emitter methods write into it.
     */
    private ClassWriter cw;

    StandardSchemeClassGenerator(StructInfo structInfo, Type structType, ClassNaming.StructNaming naming,
        DefiningClassLoader classLoader) {
        this.structType = structType;
        // The scheme's internal name comes from the naming strategy, so the struct and its scheme
        // always agree on the nested class name.
        this.schemeType = Type.getObjectType(naming.standardSchemeClassInternalName());
        this.naming = naming;
        this.structInfo = structInfo;
        this.classLoader = classLoader;
    }

    void generate() throws BlocException {
        // With COMPUTE_FRAMES, ASM computes the stack map frames and also the max stack and
        // locals, which is why most emitters pass visitMaxs(0, 0).
        this.cw = new BlocClassWriter(ClassWriter.COMPUTE_FRAMES, classLoader);
        // No ACC_PUBLIC, so the class is package-private; the generic signature makes reflection
        // see StandardScheme parameterized with the struct type.
        cw.visit(V1_7, ACC_SUPER, schemeType.getInternalName(),
            "Lorg/apache/thrift/scheme/StandardScheme<" + structType.getDescriptor() + ">;",
            "org/apache/thrift/scheme/StandardScheme", null);
        // Records the scheme as a private static nested class of the struct in the InnerClasses
        // attribute.
        cw.visitInnerClass(schemeType.getInternalName(), structType.getInternalName(), naming.standardSchemeClass(),
            ACC_PRIVATE | ACC_STATIC);
        // The write code casts to Map.Entry, so the nested interface is declared as well.
        cw.visitInnerClass("java/util/Map$Entry", "java/util/Map", "Entry", ACC_PUBLIC | ACC_STATIC | ACC_INTERFACE
            | ACC_ABSTRACT);

        // The order of these calls does not matter to the JVM, but all of them must finish before
        // visitEnd closes the class.
        constructor();
        methodWrite();
        methodRead();
        syntheticMethods();

        cw.visitEnd();
        byte[] bytes = cw.toByteArray();
        // The class is defined before verification, and the same loader goes to verifyByteCode, so
        // the struct and scheme types can be resolved there.
        classLoader.defineClass(schemeType.getClassName(), bytes);
        CodeGenUtils.verifyByteCode(bytes, classLoader);
    }

    private void syntheticMethods() {
        // bridge: read(TProtocol, TBase) delegates to the typed read
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC | ACC_BRIDGE | ACC_SYNTHETIC, "read",
            "(Lorg/apache/thrift/protocol/TProtocol;Lorg/apache/thrift/TBase;)V", null,
            new String[] { "org/apache/thrift/TException" });
        mv.visitCode();
        Label readStart = new Label();
        mv.visitLabel(readStart);
        // Loads this, the protocol and the untyped TBase, then casts it so the typed read can be
        // called; a different TBase type fails with ClassCastException.
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ALOAD, 2);
        mv.visitTypeInsn(CHECKCAST, structType.getInternalName());
        mv.visitMethodInsn(INVOKEVIRTUAL, schemeType.getInternalName(), "read",
            Type.getMethodDescriptor(Type.VOID_TYPE, AsmType.of(TProtocol.class), structType));
        mv.visitInsn(RETURN);
        // Three values are pushed (this, protocol, struct) and three locals are used, so the
        // limits are exactly 3 and 3.
        mv.visitMaxs(3, 3);
        mv.visitEnd();

        // bridge: write(TProtocol, TBase) delegates to the typed write
        mv = cw.visitMethod(ACC_PUBLIC | ACC_BRIDGE | ACC_SYNTHETIC, "write",
            "(Lorg/apache/thrift/protocol/TProtocol;Lorg/apache/thrift/TBase;)V", null,
            new String[] { "org/apache/thrift/TException" });
        mv.visitCode();
        Label writeStart = new Label();
        mv.visitLabel(writeStart);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ALOAD, 2);
        mv.visitTypeInsn(CHECKCAST, structType.getInternalName());
        mv.visitMethodInsn(INVOKEVIRTUAL, schemeType.getInternalName(), "write",
            Type.getMethodDescriptor(Type.VOID_TYPE, AsmType.of(TProtocol.class), structType));
        mv.visitInsn(RETURN);
        mv.visitMaxs(3, 3);
        mv.visitEnd();

        // synthetic accessor constructor delegating to the private no-arg constructor
        mv = cw.visitMethod(ACC_SYNTHETIC, "<init>", Type.getMethodDescriptor(Type.VOID_TYPE, schemeType), null,
            null);
        mv.visitCode();
        Label initStart = new Label();
        mv.visitLabel(initStart);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, schemeType.getInternalName(), "<init>", "()V");
        mv.visitInsn(RETURN);
        mv.visitMaxs(1, 2);
        mv.visitEnd();
    }

    private void methodWrite() {
        // public void write(org.apache.thrift.protocol.TProtocol oprot, Child
        // struct)
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "write",
            Type.getMethodDescriptor(Type.VOID_TYPE, AsmType.of(TProtocol.class), structType), null,
            new String[] { "org/apache/thrift/TException" });
        mv.visitCode();
        // Slot layout: 0 is this, 1 is the protocol, 2 is the struct, 3 holds the current field
        // value as an object, and slots from 4 up are scratch space for nested collection code.
        final int protocolAt = 1;
        final int structAt = 2;
        final int fieldValueAt = 3;
        final int subStackFrom = 4;
        Label l0 = new Label();
        mv.visitLabel(l0);
        // Validation runs first, so an invalid struct throws before anything is written to the
        // protocol.
        mv.visitVarInsn(ALOAD, structAt);
        mv.visitMethodInsn(INVOKEVIRTUAL, structType.getInternalName(), "validate", "()V");
        Label l1 = new Label();
        mv.visitLabel(l1);
        mv.visitVarInsn(ALOAD, protocolAt);
        mv.visitFieldInsn(GETSTATIC, structType.getInternalName(), naming.structDesc(),
            "Lorg/apache/thrift/protocol/TStruct;");
        mv.visitMethodInsn(INVOKEVIRTUAL, T_PROTOCOL_TYPE.getInternalName(), "writeStructBegin",
            "(Lorg/apache/thrift/protocol/TStruct;)V");
        // Each loop pass places the label made by the previous pass and then makes a new one, so a
        // false isSet check jumps to the start of the next field. Example with optional A and
        // required B: pass 1 places the first label, unused, and makes La, which A's IFEQ targets.
        // Pass 2 places La at B's start and makes Lb. After the loop, Lb sits before
        // writeFieldStop.
        Label l2 = new Label();

        for (StructField field : structInfo.getFields()) {
            mv.visitLabel(l2);
            l2 = new Label();
            // Required fields are written without checking isSet; optional ones are skipped when
            // unset.
            if (!field.isRequired()) {
                // if (struct.isSetInt16()) {
                mv.visitVarInsn(ALOAD, structAt);
                mv.visitMethodInsn(INVOKEVIRTUAL, structType.getInternalName(), "isSet"
                    + field.getNameForMethodNameGeneration(), "()Z");
                mv.visitJumpInsn(IFEQ, l2);
            }
            Label l3 = new Label();
            mv.visitLabel(l3);
            mv.visitVarInsn(ALOAD, protocolAt);
            // Each field has a static TField constant on the struct, named with its upper-case
            // name plus the naming postfix.
            mv.visitFieldInsn(GETSTATIC, structType.getInternalName(),
                field.getUpperCaseName() + naming.fieldDescPostfix(), "Lorg/apache/thrift/protocol/TField;");
            mv.visitMethodInsn(INVOKEVIRTUAL, T_PROTOCOL_TYPE.getInternalName(), "writeFieldBegin",
                "(Lorg/apache/thrift/protocol/TField;)V");
            mv.visitVarInsn(ALOAD, structAt);
            // get field value from struct
            mv.visitMethodInsn(INVOKEVIRTUAL, structType.getInternalName(),
                "get" + field.getNameForMethodNameGeneration(),
                Type.getMethodDescriptor(field.getMetadata().getJavaType()));
            // Primitive getter results are boxed so slot 3 always holds a reference; writeValue
            // loads it with ALOAD and unboxes it again before the protocol call.
            if (field.getMetadata().getJavaClass().isPrimitive()) {
                CodeGenUtils.box(mv, field.getMetadata().getJavaClass());
            }
            mv.visitVarInsn(ASTORE, fieldValueAt);
            // Nested scratch starts at slot 4, after the field value. The slots are reused by
            // every field because each field's code is complete before the next field begins.
            writeValue(mv, field.getMetadata(), fieldValueAt, subStackFrom);
            Label l5 = new Label();
            mv.visitLabel(l5);
            mv.visitVarInsn(ALOAD, protocolAt);
            mv.visitMethodInsn(INVOKEVIRTUAL, T_PROTOCOL_TYPE.getInternalName(), "writeFieldEnd", "()V");
        }
        // Target of the last optional field's skip jump, so an unset final field still reaches
        // writeFieldStop.
        mv.visitLabel(l2);
        mv.visitVarInsn(ALOAD, protocolAt);
        mv.visitMethodInsn(INVOKEVIRTUAL, T_PROTOCOL_TYPE.getInternalName(), "writeFieldStop", "()V");
        Label l7 = new Label();
        mv.visitLabel(l7);
        mv.visitVarInsn(ALOAD, protocolAt);
        mv.visitMethodInsn(INVOKEVIRTUAL, T_PROTOCOL_TYPE.getInternalName(), "writeStructEnd", "()V");
        Label l8 = new Label();
        mv.visitLabel(l8);
        mv.visitInsn(RETURN);
        Label l9 = new Label();
        mv.visitLabel(l9);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits code that writes the object in slot valueAt to the protocol in slot 1. Containers
     * become a header, the elements written recursively, and an end marker.
     */
    private void writeValue(MethodVisitor mv, ThriftMetaData metaData, final int valueAt, int stackFrom) {
        // Each call has its own manager starting at stackFrom, so a nested level's slots begin
        // after those its caller has allocated.
        LocalVariableIndexManager variableIndex = new LocalVariableIndexManager(stackFrom);
        final int protocolAt = 1; // argument index

        switch (metaData.getType()) {
        case LIST:
            ThriftMetaData elementMetaData = ((ThriftMetaData.ThriftListMetaData) metaData).getElementMetaData();
            // new org.apache.thrift.protocol.TList(TType.STRUCT, nodes.size())
            mv.visitVarInsn(ALOAD, protocolAt);
            mv.visitTypeInsn(NEW, T_LIST_TYPE.getInternalName());
            mv.visitInsn(DUP);
            // The element TType is pushed as a byte constant, matching TList's (byte, int)
            // constructor.
            mv.visitIntInsn(BIPUSH, elementMetaData.getTType());
            mv.visitVarInsn(ALOAD, valueAt);
            // The header count is the list's size at the moment it is written.
            mv.visitMethodInsn(INVOKEINTERFACE, Type.getInternalName(List.class), "size", "()I");
            mv.visitMethodInsn(INVOKESPECIAL, T_LIST_TYPE.getInternalName(), "<init>", "(BI)V");
            mv.visitMethodInsn(INVOKEVIRTUAL, T_PROTOCOL_TYPE.getInternalName(), "writeListBegin",
                "(Lorg/apache/thrift/protocol/TList;)V");

            // Two slots per list level: one for the iterator and one for the current element.
            int iteratorAt = variableIndex.nextSingle();
            int elementValueAt = variableIndex.nextSingle();
            // List<Node> nodes = struct.getNodes();
            // for (Node nodesElement : nodes) {
            Label l13 = new Label();
            mv.visitLabel(l13);
            mv.visitVarInsn(ALOAD, valueAt);
            mv.visitMethodInsn(INVOKEINTERFACE, Type.getInternalName(List.class), "iterator",
                "()Ljava/util/Iterator;");
            mv.visitVarInsn(ASTORE, iteratorAt);
            Label l14 = new Label();
            // Jumps straight to the hasNext test, so an empty list emits only writeListBegin and
            // writeListEnd.
            mv.visitJumpInsn(GOTO, l14);
            Label l15 = new Label();
            mv.visitLabel(l15);
            mv.visitVarInsn(ALOAD, iteratorAt);
            mv.visitMethodInsn(INVOKEINTERFACE, Type.getInternalName(Iterator.class), "next", "()Ljava/lang/Object;");
            // The element is cast to its declared object type so the nested unboxing or write call
            // passes verification.
            mv.visitTypeInsn(CHECKCAST, elementMetaData.getJavaObjectType().getInternalName());
            mv.visitVarInsn(ASTORE, elementValueAt);
            // Nested element code gets a fresh slot range after the element slot, so inner loops
            // cannot overwrite this level's iterator or element.
            writeValue(mv, elementMetaData, elementValueAt, variableIndex.nextSingle());
            mv.visitLabel(l14);
            mv.visitVarInsn(ALOAD, iteratorAt);
            mv.visitMethodInsn(INVOKEINTERFACE, Type.getInternalName(Iterator.class), "hasNext", "()Z");
            mv.visitJumpInsn(IFNE, l15);
            Label l16 = new Label();
            mv.visitLabel(l16);
            mv.visitVarInsn(ALOAD, protocolAt);
            mv.visitMethodInsn(INVOKEVIRTUAL, T_PROTOCOL_TYPE.getInternalName(), "writeListEnd", "()V");
            break;
        case MAP:
            ThriftMetaData keyMetaData = ((ThriftMetaData.ThriftMapMetaData) metaData).getKeyMetaData();
            ThriftMetaData valueMetaData = ((ThriftMetaData.ThriftMapMetaData) metaData).getValueMetaData();
            // new org.apache.thrift.protocol.TMap(keyType, valueType, map.size())
            mv.visitVarInsn(ALOAD, protocolAt);
            mv.visitTypeInsn(NEW, T_MAP_TYPE.getInternalName());
            mv.visitInsn(DUP);
            // Key and value TTypes come before the size, matching TMap's (byte, byte, int)
            // constructor.
            mv.visitIntInsn(BIPUSH, keyMetaData.getTType());
            mv.visitIntInsn(BIPUSH, valueMetaData.getTType());
            mv.visitVarInsn(ALOAD, valueAt);
            mv.visitMethodInsn(INVOKEINTERFACE, Type.getInternalName(Map.class), "size", "()I");
            mv.visitMethodInsn(INVOKESPECIAL, T_MAP_TYPE.getInternalName(), "<init>", "(BBI)V");
            mv.visitMethodInsn(INVOKEVIRTUAL, T_PROTOCOL_TYPE.getInternalName(), "writeMapBegin",
                "(Lorg/apache/thrift/protocol/TMap;)V");

            iteratorAt = variableIndex.nextSingle();
            elementValueAt = variableIndex.nextSingle();
            Label l13m = new Label();
            mv.visitLabel(l13m);
            mv.visitVarInsn(ALOAD, valueAt);
            // Iterates the entry set, so each key and its value are read from the same Map.Entry
            // held in elementValueAt.
            mv.visitMethodInsn(INVOKEINTERFACE, Type.getInternalName(Map.class), "entrySet", "()Ljava/util/Set;");
            mv.visitMethodInsn(INVOKEINTERFACE, Type.getInternalName(Set.class), "iterator", "()Ljava/util/Iterator;");
            mv.visitVarInsn(ASTORE, iteratorAt);
            Label l14m = new Label();
            mv.visitJumpInsn(GOTO, l14m);
            Label l15m = new Label();
            mv.visitLabel(l15m);
            mv.visitVarInsn(ALOAD, iteratorAt);
            mv.visitMethodInsn(INVOKEINTERFACE, Type.getInternalName(Iterator.class), "next", "()Ljava/lang/Object;");
            mv.visitTypeInsn(CHECKCAST, Type.getInternalName(Map.Entry.class));
            mv.visitVarInsn(ASTORE, elementValueAt);
            // The key slot is allocated only after the iterator and entry slots, so the nested key
            // writer cannot overwrite them.
            int entryKeyAt = variableIndex.nextSingle();
            mv.visitVarInsn(ALOAD, elementValueAt);
            mv.visitMethodInsn(INVOKEINTERFACE, Type.getInternalName(Map.Entry.class), "getKey",
                "()Ljava/lang/Object;");
            mv.visitTypeInsn(CHECKCAST, keyMetaData.getJavaObjectType().getInternalName());
            mv.visitVarInsn(ASTORE, entryKeyAt);
            // For each entry the key is written fully before the value is loaded, which gives the
            // key-then-value order of a Thrift map body.
            writeValue(mv, keyMetaData, entryKeyAt, variableIndex.nextSingle());
            int entryValueAt = variableIndex.nextSingle();
            mv.visitVarInsn(ALOAD, elementValueAt);
            mv.visitMethodInsn(INVOKEINTERFACE, Type.getInternalName(Map.Entry.class), "getValue",
                "()Ljava/lang/Object;");
            mv.visitTypeInsn(CHECKCAST, valueMetaData.getJavaObjectType().getInternalName());
            mv.visitVarInsn(ASTORE, entryValueAt);
            writeValue(mv, valueMetaData, entryValueAt, variableIndex.nextSingle());
            mv.visitLabel(l14m);
            mv.visitVarInsn(ALOAD, iteratorAt);
            mv.visitMethodInsn(INVOKEINTERFACE, Type.getInternalName(Iterator.class), "hasNext", "()Z");
            mv.visitJumpInsn(IFNE, l15m);
            Label l16m = new Label();
            mv.visitLabel(l16m);
            mv.visitVarInsn(ALOAD, protocolAt);
            mv.visitMethodInsn(INVOKEVIRTUAL, T_PROTOCOL_TYPE.getInternalName(), "writeMapEnd", "()V");
            break;
        case STRUCT:
            // the struct writes itself: value.write(oprot)
            mv.visitVarInsn(ALOAD, valueAt);
            mv.visitVarInsn(ALOAD, protocolAt);
            mv.visitMethodInsn(INVOKEVIRTUAL, metaData.getJavaObjectType().getInternalName(), "write",
                "(Lorg/apache/thrift/protocol/TProtocol;)V");
            break;
        default:
            // e.g., oprot.writeString
            mv.visitVarInsn(ALOAD, protocolAt);
            mv.visitVarInsn(ALOAD, valueAt);
            // Boxed primitives are unboxed with the wrapper's own method, e.g. for int an Integer
            // call returning I, so the protocol method gets the primitive. References such as
            // String are passed as they are.
            if (metaData.getJavaClass().isPrimitive()) {
                mv.visitMethodInsn(INVOKEVIRTUAL, metaData.getJavaObjectType().getInternalName(),
                    TypeUtils.unboxMethodName(metaData.getJavaClass()),
                    Type.getMethodDescriptor(metaData.getJavaType()));
            }
            // The write method name comes from the metadata, and its descriptor from the Java
            // type; for int that is (I)V.
            mv.visitMethodInsn(INVOKEVIRTUAL, T_PROTOCOL_TYPE.getInternalName(), metaData.gettProtocolWriteMethod(),
                Type.getMethodDescriptor(Type.VOID_TYPE, metaData.getJavaType()));
            break;
        }
    }

    private void methodRead() {
        // public void read(org.apache.thrift.protocol.TProtocol iprot, Child
        // struct)
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "read",
            Type.getMethodDescriptor(Type.VOID_TYPE, AsmType.of(TProtocol.class), structType), null,
            new String[] { "org/apache/thrift/TException" });
        mv.visitCode();
        // Slot 3 holds the TField just read; slot 4, set later, holds the decoded value.
        final int protocolAt = 1;
        final int structAt = 2;
        final int tFieldAt = 3;
        Label readBegin = new Label();
        mv.visitLabel(readBegin);
        mv.visitVarInsn(ALOAD, protocolAt);
        mv.visitMethodInsn(INVOKEVIRTUAL, T_PROTOCOL_TYPE.getInternalName(), "readStructBegin",
            "()Lorg/apache/thrift/protocol/TStruct;");
        // The TStruct returned by readStructBegin is not needed and is popped.
        mv.visitInsn(POP);
        Label labelFieldBegin = new Label();
        mv.visitLabel(labelFieldBegin);
        mv.visitVarInsn(ALOAD, protocolAt);
        mv.visitMethodInsn(INVOKEVIRTUAL, T_PROTOCOL_TYPE.getInternalName(), "readFieldBegin",
            "()Lorg/apache/thrift/protocol/TField;");
        mv.visitVarInsn(ASTORE, tFieldAt);
        Label l7 = new Label();
        mv.visitLabel(l7);
        // A field type of 0 is Thrift's STOP marker and ends the field loop; any other type goes
        // on to the id switch.
        mv.visitVarInsn(ALOAD, tFieldAt);
        mv.visitFieldInsn(GETFIELD, T_FIELD_TYPE.getInternalName(), "type", "B");
        Label l8 = new Label();
        mv.visitJumpInsn(IFNE, l8);
        Label l9 = new Label();
        mv.visitLabel(l9);
        Label labelStructEnd = new Label();
        mv.visitJumpInsn(GOTO, labelStructEnd);
        mv.visitLabel(l8);
        mv.visitVarInsn(ALOAD, tFieldAt);
        // The field id on the stack is the key of the lookupswitch below.
        mv.visitFieldInsn(GETFIELD, T_FIELD_TYPE.getInternalName(), "id", "S");

        // One target label per declared field; labels[i] is matched to getFields().get(i), and the
        // JVM requires lookupswitch keys in ascending order. So getFieldIds must be sorted and in
        // the same order as the fields list.
        final Label[] labels = new Label[structInfo.getFieldCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = new Label();
        }
        Label labelDefault = new Label();
        Label labelFieldEnd = new Label();
        // Ids that are not declared go to labelDefault and are skipped.
        mv.visitLookupSwitchInsn(labelDefault, structInfo.getFieldIds(), labels);

        for (int i = 0; i < labels.length; i++) {
            final StructField field = structInfo.getFields().get(i);
            mv.visitLabel(labels[i]);
            mv.visitVarInsn(ALOAD, tFieldAt);
            mv.visitFieldInsn(GETFIELD, T_FIELD_TYPE.getInternalName(), "type", "B");
            // If the wire type differs from the declared TType, the field is skipped instead of
            // being decoded with the wrong reader; e.g. a string arriving for an i32 field is
            // passed over.
            mv.visitIntInsn(BIPUSH, field.getMetadata().getTType());
            Label labelSkip = new Label();
            mv.visitJumpInsn(IF_ICMPNE, labelSkip);
            final int resultAt = 4;
            // Nested scratch begins after the result's slots; with a slot size of 1, nested locals
            // start at slot 5.
            final int subStackFrom = resultAt + field.getMetadata().getMemorySlotSize();
            readElement(mv, field.getMetadata(), resultAt, subStackFrom);
            Label l5 = new Label();
            mv.visitLabel(l5);
            mv.visitVarInsn(ALOAD, structAt);
            mv.visitVarInsn(ALOAD, resultAt);
            // readElement always stores an object, so a primitive field is unboxed before its
            // typed setter is called.
            if (field.getMetadata().getJavaClass().isPrimitive()) {
                CodeGenUtils.unbox(mv, field.getMetadata().getJavaObjectClass());
            }
            mv.visitMethodInsn(INVOKEVIRTUAL, structType.getInternalName(), "set"
                + field.getNameForMethodNameGeneration(), Type.getMethodDescriptor(Type.VOID_TYPE,
                field.getMetadata().getJavaType()));
            // After the setter, control joins the shared readFieldEnd path; the skip branch below
            // ends the same way.
            mv.visitJumpInsn(GOTO, labelFieldEnd);
            mv.visitLabel(labelSkip);
            mv.visitVarInsn(ALOAD, protocolAt);
            mv.visitVarInsn(ALOAD, tFieldAt);
            mv.visitFieldInsn(GETFIELD, T_FIELD_TYPE.getInternalName(), "type", "B");
            mv.visitMethodInsn(INVOKESTATIC, T_PROTOCOL_UTIL_TYPE.getInternalName(), "skip",
                "(Lorg/apache/thrift/protocol/TProtocol;B)V");
            mv.visitJumpInsn(GOTO, labelFieldEnd);
        }
        // Unknown field ids are consumed with TProtocolUtil.skip using the wire type, so reading
        // can go on.
        mv.visitLabel(labelDefault);
        mv.visitVarInsn(ALOAD, protocolAt);
        mv.visitVarInsn(ALOAD, tFieldAt);
        mv.visitFieldInsn(GETFIELD, T_FIELD_TYPE.getInternalName(), "type", "B");
        mv.visitMethodInsn(INVOKESTATIC, T_PROTOCOL_UTIL_TYPE.getInternalName(), "skip",
            "(Lorg/apache/thrift/protocol/TProtocol;B)V");
        // Every case ends here: readFieldEnd, then back to read the next field header.
        mv.visitLabel(labelFieldEnd);
        mv.visitVarInsn(ALOAD, protocolAt);
        mv.visitMethodInsn(INVOKEVIRTUAL, T_PROTOCOL_TYPE.getInternalName(), "readFieldEnd", "()V");
        mv.visitJumpInsn(GOTO, labelFieldBegin);
        // Reached only on STOP. Validation runs after readStructEnd, so a missing required field
        // fails only once the whole struct has been consumed.
        mv.visitLabel(labelStructEnd);
        mv.visitVarInsn(ALOAD, protocolAt);
        mv.visitMethodInsn(INVOKEVIRTUAL, T_PROTOCOL_TYPE.getInternalName(), "readStructEnd", "()V");
        Label l44 = new Label();
        mv.visitLabel(l44);
        mv.visitVarInsn(ALOAD, structAt);
        mv.visitMethodInsn(INVOKEVIRTUAL, structType.getInternalName(), "validate", "()V");
        Label l45 = new Label();
        mv.visitLabel(l45);
        mv.visitInsn(RETURN);
        Label l46 = new Label();
        mv.visitLabel(l46);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits code that reads one value of the given metadata from the protocol in slot 1. The
     * result is always stored as an object reference in returnIndex.
     */
    private void readElement(MethodVisitor mv, ThriftMetaData metaData, final int returnIndex, int stackFrom) {
        int tProtocolAt = 1; // argument index
        LocalVariableIndexManager variableIndex = new LocalVariableIndexManager(stackFrom);
        switch (metaData.getType()) {
        case LIST:
            // Two slots for this level: the TList header and the loop counter.
            int tListAt = variableIndex.nextSingle();
            int indexAt = variableIndex.nextSingle();

            Label l48 = new Label();
            mv.visitLabel(l48);
            mv.visitVarInsn(ALOAD, tProtocolAt);
            mv.visitMethodInsn(INVOKEVIRTUAL, T_PROTOCOL_TYPE.getInternalName(), "readListBegin",
                "()Lorg/apache/thrift/protocol/TList;");
            mv.visitVarInsn(ASTORE, tListAt);

            Label l51 = new Label();
            mv.visitLabel(l51);
            // The ArrayList is stored in returnIndex before the loop, so a zero-size list still
            // gives an empty list, not an unset slot.
            mv.visitTypeInsn(NEW, Type.getInternalName(ArrayList.class));
            mv.visitInsn(DUP);
            mv.visitMethodInsn(INVOKESPECIAL, Type.getInternalName(ArrayList.class), "<init>", "()V");
            mv.visitVarInsn(ASTORE, returnIndex);

            Label l54 = new Label();
            mv.visitLabel(l54);
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ISTORE, indexAt);
            Label l56 = new Label();
            mv.visitLabel(l56);
            Label l57 = new Label();
            // The loop test comes first; the element count is the size field of the TList header
            // read above.
            mv.visitJumpInsn(GOTO, l57);
            Label l58 = new Label();
            mv.visitLabel(l58);
            ThriftMetaData elementMetadata = ((ThriftMetaData.ThriftListMetaData) metaData).getElementMetaData();
            // The element slot and the nested scratch start come after the counter, so a nested
            // list or map cannot overwrite this loop's header or counter.
            int elementAt = variableIndex.nextSingle();
            int subStackFrom = variableIndex.nextSingle();
            readElement(mv, elementMetadata, elementAt, subStackFrom);
            Label l60 = new Label();
            mv.visitLabel(l60);
            mv.visitVarInsn(ALOAD, returnIndex);
            mv.visitVarInsn(ALOAD, elementAt);
            mv.visitMethodInsn(INVOKEINTERFACE, Type.getInternalName(List.class), "add", "(Ljava/lang/Object;)Z");
            mv.visitInsn(POP);
            Label l63 = new Label();
            mv.visitLabel(l63);
            // Increments the loop counter once per element.
            mv.visitIincInsn(indexAt, tProtocolAt);
            mv.visitLabel(l57);
            mv.visitVarInsn(ILOAD, indexAt);
            mv.visitVarInsn(ALOAD, tListAt);
            // Loops while the counter is less than the header's size; e.g. size 3 runs the body
            // for counters 0, 1 and 2.
            mv.visitFieldInsn(GETFIELD, T_LIST_TYPE.getInternalName(), "size", "I");
            mv.visitJumpInsn(IF_ICMPLT, l58);
            Label l66 = new Label();
            mv.visitLabel(l66);
            mv.visitVarInsn(ALOAD, tProtocolAt);
            mv.visitMethodInsn(INVOKEVIRTUAL, T_PROTOCOL_TYPE.getInternalName(), "readListEnd", "()V");
            break;
        case MAP:
            // Five slots: the TMap header, the counter, the key, the value, and the start of
            // nested scratch.
            int tMapAt = variableIndex.nextSingle();
            indexAt = variableIndex.nextSingle();
            int keyAt = variableIndex.nextSingle();
            int valueAt = variableIndex.nextSingle();
            int nextVarIndexFrom = variableIndex.nextSingle();
            ThriftMetaData keyMetadata = ((ThriftMetaData.ThriftMapMetaData) metaData).getKeyMetaData();
            ThriftMetaData valueMetadata = ((ThriftMetaData.ThriftMapMetaData) metaData).getValueMetaData();

            Label l48m = new Label();
            mv.visitLabel(l48m);
            mv.visitVarInsn(ALOAD, tProtocolAt);
            mv.visitMethodInsn(INVOKEVIRTUAL, T_PROTOCOL_TYPE.getInternalName(), "readMapBegin",
                "()Lorg/apache/thrift/protocol/TMap;");
            mv.visitVarInsn(ASTORE, tMapAt);

            // new HashMap()
            Label l51m = new Label();
            mv.visitLabel(l51m);
            mv.visitTypeInsn(NEW, Type.getInternalName(HashMap.class));
            mv.visitInsn(DUP);
            mv.visitMethodInsn(INVOKESPECIAL, Type.getInternalName(HashMap.class), "<init>", "()V");
            mv.visitVarInsn(ASTORE, returnIndex);

            Label l54m = new Label();
            mv.visitLabel(l54m);
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ISTORE, indexAt);
            Label l56m = new Label();
            mv.visitLabel(l56m);
            Label l57m = new Label();
            mv.visitJumpInsn(GOTO, l57m);
            Label l58m = new Label();
            mv.visitLabel(l58m);
            // The key and the value share the same scratch start; the key's code finishes before
            // the value's starts, so the slots can be reused.
            readElement(mv, keyMetadata, keyAt, nextVarIndexFrom);
            readElement(mv, valueMetadata, valueAt, nextVarIndexFrom);

            Label l60m = new Label();
            mv.visitLabel(l60m);
            mv.visitVarInsn(ALOAD, returnIndex);
            mv.visitVarInsn(ALOAD, keyAt);
            mv.visitVarInsn(ALOAD, valueAt);
            // A key repeated on the wire replaces the earlier value, while the loop still counts
            // every entry read; the return value of put is popped.
            mv.visitMethodInsn(INVOKEINTERFACE, Type.getInternalName(Map.class), "put",
                "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
            mv.visitInsn(POP);

            Label l63m = new Label();
            mv.visitLabel(l63m);
            mv.visitIincInsn(indexAt, tProtocolAt);
            mv.visitLabel(l57m);
            mv.visitVarInsn(ILOAD, indexAt);
            mv.visitVarInsn(ALOAD, tMapAt);
            // The map loop runs as many times as the header's size field says.
            mv.visitFieldInsn(GETFIELD, T_MAP_TYPE.getInternalName(), "size", "I");
            mv.visitJumpInsn(IF_ICMPLT, l58m);

            Label l66m = new Label();
            mv.visitLabel(l66m);
            mv.visitVarInsn(ALOAD, tProtocolAt);
            mv.visitMethodInsn(INVOKEVIRTUAL, T_PROTOCOL_TYPE.getInternalName(), "readMapEnd", "()V");
            break;
        case STRUCT:
            Label l48s = new Label();
            mv.visitLabel(l48s);
            // A nested struct is created with its no-arg constructor, stored, and then reads
            // itself from the protocol.
            mv.visitTypeInsn(NEW, metaData.getJavaType().getInternalName());
            mv.visitInsn(DUP);
            mv.visitMethodInsn(INVOKESPECIAL, metaData.getJavaType().getInternalName(), "<init>", "()V");
            mv.visitVarInsn(ASTORE, returnIndex);

            Label l51s = new Label();
            mv.visitLabel(l51s);
            mv.visitVarInsn(ALOAD, returnIndex);
            mv.visitVarInsn(ALOAD, tProtocolAt);
            mv.visitMethodInsn(INVOKEVIRTUAL, metaData.getJavaType().getInternalName(), "read",
                "(Lorg/apache/thrift/protocol/TProtocol;)V");
            break;
        default:
            mv.visitVarInsn(ALOAD, tProtocolAt);
            // Scalars use the metadata's protocol read method, and its return descriptor comes
            // from the Java type.
            mv.visitMethodInsn(INVOKEVIRTUAL, T_PROTOCOL_TYPE.getInternalName(), metaData.gettProtocolReadMethod(),
                Type.getMethodDescriptor(metaData.getJavaType()));
            // Primitive results are boxed so the ASTORE below and the callers' collection calls
            // always work on references.
            if (metaData.getJavaClass().isPrimitive()) {
                CodeGenUtils.box(mv, metaData.getJavaClass());
            }
            mv.visitVarInsn(ASTORE, returnIndex);
            break;
        }
    }

    /**
     * Private no-arg constructor that only calls StandardScheme's constructor; the local variable
     * entry names slot 0 "this" for debuggers.
     */
    private void constructor() {
        MethodVisitor mv = cw.visitMethod(ACC_PRIVATE, "<init>", "()V", null, null);
        mv.visitCode();
        Label start = new Label();
        mv.visitLabel(start);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, "org/apache/thrift/scheme/StandardScheme", "<init>", "()V");
        mv.visitInsn(RETURN);
        Label end = new Label();
        mv.visitLabel(end);
        mv.visitLocalVariable("this", schemeType.getDescriptor(), null, start, end, 0);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

}
