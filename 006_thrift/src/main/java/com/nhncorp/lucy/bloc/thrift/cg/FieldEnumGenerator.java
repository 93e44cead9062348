/*
 * Writes with ASM, defines in the given DefiningClassLoader, and verifies a Java enum that
 * implements Thrift's TFieldIdEnum for one generated struct. generate() creates the class writer,
 * then emits in turn the fields, the static initializer, the private constructor and the values,
 * valueOf, findByThriftId, getThriftFieldId and getFieldName methods. Every emitter writes into
 * the shared cw field, so each works only after generate has set it. Constant names, ordinals, ids
 * and field names all come from StructInfo, and the ordinals and the id lookup both depend on the
 * order of its field list.
 */
package com.nhncorp.lucy.bloc.thrift.cg;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.clazz.BlocClassWriter;
import com.nhncorp.lucy.bloc.core.clazz.CodeGenUtils;
import com.nhncorp.lucy.bloc.core.clazz.DefiningClassLoader;
import com.nhncorp.lucy.bloc.thrift.factory.StructField;
import com.nhncorp.lucy.bloc.thrift.factory.StructInfo;

import java.util.List;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Generates, loads and verifies the struct's nested _Fields enum. It has one constant per field,
 * named by the field's upper-case name and declared in getFields() order, so ordinal i is field i.
 * Each constant carries the Thrift field id and the field name.
 */
class FieldEnumGenerator implements Opcodes {

    /**
     * Names of the two instance fields each constant holds and of the synthetic static array
     * behind values(). declareFields, the constructor, the static initializer and the getters all
     * refer to fields by these names, so they must agree.
     */
    private static final String THRIFT_ID = "_thriftId";
    private static final String FIELD_NAME = "_fieldName";
    private static final String VALUES = "$VALUES";

    private final Type enumType;
    private final String structInternalName;
    private final StructInfo structInfo;
    private final DefiningClassLoader classLoader;
    /**
     * Computed once: enumDescriptor is the L...; descriptor of the enum, used for the constants
     * and return types, and valuesDescriptor is the [L...; array descriptor used for $VALUES.
     */
    private final String enumDescriptor;
    private final String valuesDescriptor;
    /**
     * Set by generate and written to by every emitter. Each generate call starts a new writer.
     */
    private ClassWriter cw;

    FieldEnumGenerator(Type enumType, String structInternalName, StructInfo structInfo,
            DefiningClassLoader classLoader) {
        this.enumType = enumType;
        this.structInternalName = structInternalName;
        this.structInfo = structInfo;
        this.classLoader = classLoader;
        this.enumDescriptor = enumType.getDescriptor();
        this.valuesDescriptor = CodeGenUtils.arrayTypeOf(enumType).getDescriptor();
    }

    /**
     * The enum refers to no other generated class, so it is generated first.
     */
    void generate() throws BlocException {
        // COMPUTE_FRAMES makes ASM compute stack map frames and, with them, maximum stack and
        // locals. That is why most methods end with visitMaxs(0, 0).
        this.cw = new BlocClassWriter(ClassWriter.COMPUTE_FRAMES, classLoader);
        // Class version 1.7, public final enum, generic signature Enum<_Fields> plus TFieldIdEnum,
        // superclass java/lang/Enum.
        cw.visit(V1_7, ACC_PUBLIC + ACC_FINAL + ACC_SUPER + ACC_ENUM, enumType.getInternalName(),
            "Ljava/lang/Enum<" + enumDescriptor + ">;Lorg/apache/thrift/TFieldIdEnum;", "java/lang/Enum",
            new String[] { "org/apache/thrift/TFieldIdEnum" });
        // Records the enum as the public static final nested class _Fields of the struct.
        cw.visitInnerClass(enumType.getInternalName(), structInternalName, "_Fields",
            ACC_PUBLIC + ACC_STATIC + ACC_FINAL + ACC_ENUM);

        declareFields();
        staticInitializer();
        constructor();
        methodValues();
        methodValueOf();
        methodFindByThriftId();
        methodGetThriftFieldId();
        methodGetFieldName();

        cw.visitEnd();
        byte[] bytes = cw.toByteArray();
        classLoader.defineClass(enumType.getClassName(), bytes);
        CodeGenUtils.verifyByteCode(bytes, classLoader);
    }

    private void declareFields() {
        for (StructField field : structInfo.getFields()) {
            // Each constant is a public static final enum field typed as the enum itself. Its name
            // must match the one the static initializer stores into with PUTSTATIC.
            FieldVisitor fv = cw.visitField(ACC_PUBLIC + ACC_FINAL + ACC_STATIC + ACC_ENUM, field.getUpperCaseName(),
                enumDescriptor, null, null);
            fv.visitEnd();
        }
        // S is the JVM descriptor for short, the type getThriftFieldId returns.
        cw.visitField(ACC_PRIVATE + ACC_FINAL, THRIFT_ID, "S", null, null).visitEnd();
        cw.visitField(ACC_PRIVATE + ACC_FINAL, FIELD_NAME, "Ljava/lang/String;", null, null).visitEnd();
        // The synthetic static array that values() clones; the static initializer fills it.
        cw.visitField(ACC_PRIVATE + ACC_FINAL + ACC_STATIC + ACC_SYNTHETIC, VALUES, valuesDescriptor, null, null)
            .visitEnd();
    }

    /**
     * Creates each constant with its name, ordinal, field id and field name, then the array that
     * values() copies.
     */
    private void staticInitializer() {
        MethodVisitor mv = cw.visitMethod(ACC_STATIC, "<clinit>", "()V", null, null);
        mv.visitCode();
        List<StructField> fields = structInfo.getFields();
        // For each field this emits new _Fields(UPPER_NAME, i, fieldId, name) and stores it into
        // its constant. For a first field with id 1, the constant gets ordinal 0 and thrift id 1.
        for (int i = 0; i < fields.size(); i++) {
            StructField field = fields.get(i);
            mv.visitTypeInsn(NEW, enumType.getInternalName());
            mv.visitInsn(DUP);
            mv.visitLdcInsn(field.getUpperCaseName());
            // The ordinal is the list index, so getFields() order sets both the ordinal order and
            // the $VALUES order.
            CodeGenUtils.pushIntConstant(mv, i);
            // The constructor's descriptor takes a short here. An int constant is accepted because
            // the JVM passes short arguments as ints on the operand stack.
            CodeGenUtils.pushIntConstant(mv, field.getFieldId());
            mv.visitLdcInsn(field.getName());
            mv.visitMethodInsn(INVOKESPECIAL, enumType.getInternalName(), "<init>", "(Ljava/lang/String;ISLjava/lang/String;)V",
                false);
            mv.visitFieldInsn(PUTSTATIC, enumType.getInternalName(), field.getUpperCaseName(), enumDescriptor);
        }

        // Builds an array sized to the field count and stores constant i into slot i, so $VALUES
        // lists the constants in ordinal order. With no fields it is an empty array.
        CodeGenUtils.pushIntConstant(mv, fields.size());
        mv.visitTypeInsn(ANEWARRAY, enumType.getInternalName());
        for (int i = 0; i < fields.size(); i++) {
            mv.visitInsn(DUP);
            CodeGenUtils.pushIntConstant(mv, i);
            mv.visitFieldInsn(GETSTATIC, enumType.getInternalName(), fields.get(i).getUpperCaseName(), enumDescriptor);
            mv.visitInsn(AASTORE);
        }
        mv.visitFieldInsn(PUTSTATIC, enumType.getInternalName(), VALUES, valuesDescriptor);
        mv.visitInsn(RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    private void constructor() {
        // Private, so only the static initializer creates constants. Slots 1 and 2, name and
        // ordinal, go straight to Enum's constructor, then slots 3 and 4 set the id and the field
        // name.
        MethodVisitor mv = cw.visitMethod(ACC_PRIVATE, "<init>", "(Ljava/lang/String;ISLjava/lang/String;)V",
            null, null);
        mv.visitCode();
        Label start = new Label();
        mv.visitLabel(start);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitVarInsn(ILOAD, 2);
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Enum", "<init>", "(Ljava/lang/String;I)V", false);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ILOAD, 3);
        mv.visitFieldInsn(PUTFIELD, enumType.getInternalName(), THRIFT_ID, "S");
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 4);
        mv.visitFieldInsn(PUTFIELD, enumType.getInternalName(), FIELD_NAME, "Ljava/lang/String;");
        mv.visitInsn(RETURN);
        Label end = new Label();
        mv.visitLabel(end);
        // Debug names only; the name and ordinal slots get none.
        mv.visitLocalVariable("this", enumDescriptor, null, start, end, 0);
        mv.visitLocalVariable("thriftId", "S", null, start, end, 3);
        mv.visitLocalVariable("fieldName", "Ljava/lang/String;", null, start, end, 4);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Returns a copy, so callers cannot change the constants array.
     */
    private void methodValues() {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC + ACC_STATIC, "values", "()" + valuesDescriptor, null, null);
        mv.visitCode();
        mv.visitFieldInsn(GETSTATIC, enumType.getInternalName(), VALUES, valuesDescriptor);
        // The array is cloned by an INVOKEVIRTUAL whose owner is the array descriptor, and the
        // Object result is cast back to the array type.
        mv.visitMethodInsn(INVOKEVIRTUAL, valuesDescriptor, "clone", "()Ljava/lang/Object;", false);
        mv.visitTypeInsn(CHECKCAST, valuesDescriptor);
        mv.visitInsn(ARETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Looks up by constant name, so an unknown name throws IllegalArgumentException.
     */
    private void methodValueOf() {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC + ACC_STATIC, "valueOf", "(Ljava/lang/String;)" + enumDescriptor,
            null, null);
        mv.visitCode();
        // An LDC of a Type pushes the enum's Class object, which Enum.valueOf needs to find a
        // constant by name.
        mv.visitLdcInsn(enumType);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESTATIC, "java/lang/Enum", "valueOf", "(Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/Enum;",
            false);
        mv.visitTypeInsn(CHECKCAST, enumType.getInternalName());
        mv.visitInsn(ARETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Returns null for an id no field has. The lookupswitch keys come from getFieldIds(), which
     * is ascending because the fields are kept in field-id order.
     */
    private void methodFindByThriftId() {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC + ACC_STATIC, "findByThriftId", "(I)" + enumDescriptor, null, null);
        mv.visitCode();
        Label labelDefault = new Label();
        // A struct without fields gets a method that goes straight to the default and returns null
        // for any id.
        if (structInfo.hasFields()) {
            Label[] labels = new Label[structInfo.getFieldCount()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = new Label();
            }
            mv.visitVarInsn(ILOAD, 0);
            // Key i of getFieldIds() is paired with labels[i], and labels[i] returns constant i of
            // getFields(), so the id array and the field list must be in the same order.
            mv.visitLookupSwitchInsn(labelDefault, structInfo.getFieldIds(), labels);
            for (int i = 0; i < labels.length; i++) {
                mv.visitLabel(labels[i]);
                // Example: ids {1, 3} give two labels. Id 3 jumps to the second label and returns
                // the second field's constant, while id 2 falls to the default and returns null.
                mv.visitFieldInsn(GETSTATIC, enumType.getInternalName(), structInfo.getFields().get(i).getUpperCaseName(),
                    enumDescriptor);
                mv.visitInsn(ARETURN);
            }
        }
        mv.visitLabel(labelDefault);
        mv.visitInsn(ACONST_NULL);
        mv.visitInsn(ARETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    private void methodGetThriftFieldId() {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "getThriftFieldId", "()S", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        // The value is read as a short and returned with IRETURN, which returns any int-sized
        // value.
        mv.visitFieldInsn(GETFIELD, enumType.getInternalName(), THRIFT_ID, "S");
        mv.visitInsn(IRETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    private void methodGetFieldName() {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "getFieldName", "()Ljava/lang/String;", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, enumType.getInternalName(), FIELD_NAME, "Ljava/lang/String;");
        mv.visitInsn(ARETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }
}
