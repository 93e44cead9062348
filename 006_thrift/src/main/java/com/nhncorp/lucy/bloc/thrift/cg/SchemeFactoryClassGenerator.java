package com.nhncorp.lucy.bloc.thrift.cg;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.clazz.BlocClassWriter;
import com.nhncorp.lucy.bloc.core.clazz.CodeGenUtils;
import com.nhncorp.lucy.bloc.core.clazz.DefiningClassLoader;
import com.nhncorp.lucy.bloc.thrift.factory.ClassNaming;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Generates, loads and verifies a private static nested SchemeFactory of one struct. Its getScheme
 * returns a new scheme through the scheme's synthetic one-argument constructor, and the factory
 * itself has the same pair of constructors, which the struct's static initializer calls with
 * null.
 */
class SchemeFactoryClassGenerator implements Opcodes {

    private final ClassNaming.StructNaming naming;
    private final DefiningClassLoader classLoader;
    private final Type factoryType;
    private final Type schemeType;
    private ClassWriter cw;

    SchemeFactoryClassGenerator(ClassNaming.StructNaming naming, DefiningClassLoader classLoader,
            String factoryInternalName, String schemeInternalName) {
        this.naming = naming;
        this.classLoader = classLoader;
        this.factoryType = Type.getObjectType(factoryInternalName);
        this.schemeType = Type.getObjectType(schemeInternalName);
    }

    /**
     * The scheme class must already be defined in the loader, because verification resolves it.
     */
    void generate() throws BlocException {
        this.cw = new BlocClassWriter(ClassWriter.COMPUTE_FRAMES, classLoader);
        cw.visit(V1_7, ACC_SUPER, factoryType.getInternalName(), null, "java/lang/Object",
            new String[] { "org/apache/thrift/scheme/SchemeFactory" });
        cw.visitInnerClass(factoryType.getInternalName(), naming.structClassInternalName(),
            simpleName(factoryType), ACC_PRIVATE | ACC_STATIC);
        cw.visitInnerClass(schemeType.getInternalName(), naming.structClassInternalName(),
            simpleName(schemeType), ACC_PRIVATE | ACC_STATIC);

        constructor();
        syntheticConstructor();
        methodGetScheme();
        bridgeMethod();

        cw.visitEnd();
        byte[] bytes = cw.toByteArray();
        classLoader.defineClass(factoryType.getClassName(), bytes);
        CodeGenUtils.verifyByteCode(bytes, classLoader);
    }

    /**
     * The part of the internal name after the last '$', e.g. "S$TupleSchemeFactory" gives
     * "TupleSchemeFactory".
     */
    private static String simpleName(Type nestedType) {
        String internalName = nestedType.getInternalName();
        return internalName.substring(internalName.lastIndexOf('$') + 1);
    }

    private void constructor() {
        MethodVisitor mv = cw.visitMethod(ACC_PRIVATE, "<init>", "()V", null, null);
        mv.visitCode();
        Label start = new Label();
        mv.visitLabel(start);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        mv.visitInsn(RETURN);
        Label end = new Label();
        mv.visitLabel(end);
        mv.visitLocalVariable("this", factoryType.getDescriptor(), null, start, end, 0);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Package-private accessor constructor. Its factory-typed argument is never read.
     */
    private void syntheticConstructor() {
        MethodVisitor mv = cw.visitMethod(ACC_SYNTHETIC, "<init>",
            Type.getMethodDescriptor(Type.VOID_TYPE, factoryType), null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, factoryType.getInternalName(), "<init>", "()V", false);
        mv.visitInsn(RETURN);
        mv.visitMaxs(1, 2);
        mv.visitEnd();
    }

    /**
     * Every call returns a new scheme instance.
     */
    private void methodGetScheme() {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "getScheme", Type.getMethodDescriptor(schemeType), null, null);
        mv.visitCode();
        Label start = new Label();
        mv.visitLabel(start);
        mv.visitTypeInsn(NEW, schemeType.getInternalName());
        mv.visitInsn(DUP);
        mv.visitInsn(ACONST_NULL);
        mv.visitMethodInsn(INVOKESPECIAL, schemeType.getInternalName(), "<init>",
            Type.getMethodDescriptor(Type.VOID_TYPE, schemeType), false);
        mv.visitInsn(ARETURN);
        Label end = new Label();
        mv.visitLabel(end);
        mv.visitLocalVariable("this", factoryType.getDescriptor(), null, start, end, 0);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * SchemeFactory.getScheme erases to IScheme, so this bridge forwards to the typed method.
     */
    private void bridgeMethod() {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC | ACC_BRIDGE | ACC_SYNTHETIC, "getScheme",
            "()Lorg/apache/thrift/scheme/IScheme;", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, factoryType.getInternalName(), "getScheme",
            Type.getMethodDescriptor(schemeType), false);
        mv.visitInsn(ARETURN);
        mv.visitMaxs(1, 1);
        mv.visitEnd();
    }
}
