/*
 * Static helpers that append JVM instructions to an ASM MethodVisitor for generated code. They
 * pick the shortest instruction for a constant and the load, store, return and array opcodes for a
 * type. They also emit boxing, unboxing, primitive conversion, equality jumps and method calls,
 * each assuming its operands are already on the operand stack. cast chains unbox, castPrimitive
 * and box into one conversion between primitive and wrapper types, and verifyByteCode runs ASM's
 * CheckClassAdapter over finished class bytes, turning any report into a BlocException.
 */
package com.nhncorp.lucy.bloc.core.clazz;

import com.nhncorp.lucy.bloc.core.BlocException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.util.CheckClassAdapter;

public class CodeGenUtils implements Opcodes {

    /**
     * Uses the smallest encoding. ICONST_M1 through ICONST_5 are consecutive opcodes, so ICONST_0
     * + i covers -1..5. Then BIPUSH handles a signed byte, SIPUSH a signed short, and LDC anything
     * else. Example: 100 gives BIPUSH 100, 1000 gives SIPUSH 1000, and 40000 gives LDC.
     */
    public static void pushIntConstant(MethodVisitor mv, int i) {
        if (i >= -1 && i <= 5) {
            mv.visitInsn(ICONST_0 + i);
        } else if (i <= 127 && i >= -128) {
            mv.visitIntInsn(BIPUSH, i);
        } else if (i <= 32767 && i >= -32768) {
            mv.visitIntInsn(SIPUSH, i);
        } else {
            mv.visitLdcInsn(Integer.valueOf(i));
        }
    }

    /**
     * Dispatches on the declared type and converts value through Number, so an Integer can be
     * pushed as a long or a double. A boolean type needs a Boolean value and String a String, else
     * a ClassCastException is thrown. A type that matches no branch emits nothing.
     */
    public static void pushConstant(MethodVisitor mv, Type type, Object value) {
        if (isIntFamily(type)) {
            int intValue = ((Number) value).intValue();
            pushIntConstant(mv, intValue);
        } else if (type == Type.LONG_TYPE) {
            long longValue = ((Number) value).longValue();
            pushLongConstant(mv, longValue);
        } else if (type == Type.DOUBLE_TYPE) {
            double doubleValue = ((Number) value).doubleValue();
            pushDoubleConstant(mv, doubleValue);
        } else if (type == Type.FLOAT_TYPE) {
            float floatValue = ((Number) value).floatValue();
            pushFloatConstant(mv, floatValue);
        } else if (type == Type.BOOLEAN_TYPE) {
            boolean booleanValue = (Boolean) value;
            pushBooleanConstant(mv, booleanValue);
        } else if ("java.lang.String".equals(type.getClassName())) {
            String stringValue = (String) value;
            pushStringConstant(mv, stringValue);
        }
    }

    private static void pushStringConstant(MethodVisitor mv, String stringValue) {
        mv.visitLdcInsn(stringValue);
    }

    private static void pushBooleanConstant(MethodVisitor mv, boolean booleanValue) {
        mv.visitInsn(booleanValue ? ICONST_1 : ICONST_0);
    }

    /**
     * Only 0, 1 and 2 have dedicated float constants; any other value, such as 0.5f, is loaded
     * with LDC.
     */
    private static void pushFloatConstant(MethodVisitor mv, float floatValue) {
        if (floatValue == 0f) {
            mv.visitInsn(FCONST_0);
        } else if (floatValue == 1f) {
            mv.visitInsn(FCONST_1);
        } else if (floatValue == 2f) {
            mv.visitInsn(FCONST_2);
        } else {
            mv.visitLdcInsn(floatValue);
        }
    }

    /**
     * Doubles have dedicated constants only for 0 and 1; other values go through visitLdcInsn,
     * which ASM emits as LDC2_W for a double.
     */
    private static void pushDoubleConstant(MethodVisitor mv, double doubleValue) {
        if (doubleValue == 0d) {
            mv.visitInsn(DCONST_0);
        } else if (doubleValue == 1d) {
            mv.visitInsn(DCONST_1);
        } else {
            mv.visitLdcInsn(doubleValue);
        }
    }

    /**
     * Same scheme as doubles: LCONST_0 or LCONST_1, otherwise an LDC of the long value.
     */
    private static void pushLongConstant(MethodVisitor mv, long longValue) {
        if (longValue == 0L) {
            mv.visitInsn(LCONST_0);
        } else if (longValue == 1L) {
            mv.visitInsn(LCONST_1);
        } else {
            mv.visitLdcInsn(longValue);
        }
    }

    /**
     * Prefixes the element descriptor with "[", so int gives "[I" and String gives
     * "[Ljava/lang/String;"; applying it again gives nested arrays.
     */
    public static Type arrayTypeOf(Type elementType) {
        return Type.getType("[" + elementType.getDescriptor());
    }

    /**
     * @return opcode for loading the given type
     */
    public static int loadOpCodeFor(Type type) {
        // Bytes, chars, shorts, ints and booleans are all int-sized on the operand stack and share
        // ILOAD. Any type not listed, arrays included, uses ALOAD. returnOpCodeFor and
        // storeOpCodeFor follow the same mapping.
        if (isIntFamily(type)) {
            return Opcodes.ILOAD;
        } else if (type == Type.BOOLEAN_TYPE) {
            return Opcodes.ILOAD;
        } else if (type == Type.LONG_TYPE) {
            return Opcodes.LLOAD;
        } else if (type == Type.DOUBLE_TYPE) {
            return Opcodes.DLOAD;
        } else if (type == Type.FLOAT_TYPE) {
            return Opcodes.FLOAD;
        } else {
            return Opcodes.ALOAD;
        }
    }

    public static int returnOpCodeFor(Type type) {
        if (isIntFamily(type)) {
            return Opcodes.IRETURN;
        } else if (type == Type.BOOLEAN_TYPE) {
            return Opcodes.IRETURN;
        } else if (type == Type.LONG_TYPE) {
            return Opcodes.LRETURN;
        } else if (type == Type.DOUBLE_TYPE) {
            return Opcodes.DRETURN;
        } else if (type == Type.FLOAT_TYPE) {
            return Opcodes.FRETURN;
        } else {
            return Opcodes.ARETURN;
        }
    }

    public static int storeOpCodeFor(Type type) {
        if (isIntFamily(type)) {
            return Opcodes.ISTORE;
        } else if (type == Type.BOOLEAN_TYPE) {
            return Opcodes.ISTORE;
        } else if (type == Type.LONG_TYPE) {
            return Opcodes.LSTORE;
        } else if (type == Type.DOUBLE_TYPE) {
            return Opcodes.DSTORE;
        } else if (type == Type.FLOAT_TYPE) {
            return Opcodes.FSTORE;
        } else {
            return Opcodes.ASTORE;
        }
    }

    /**
     * Compares by identity against ASM's primitive Type constants; byte, char, short and int are
     * grouped because the JVM handles each of them as an int value.
     */
    private static boolean isIntFamily(Type type) {
        return type == Type.BYTE_TYPE || type == Type.CHAR_TYPE || type == Type.SHORT_TYPE || type == Type.INT_TYPE;
    }

    /**
     * call Wrapper.valueOf()
     */
    public static void box(MethodVisitor mv, Class<?> primitiveClass) {
        // Expects the primitive on the stack and leaves the wrapper returned by its static
        // valueOf; for int that is java/lang/Integer.valueOf with descriptor
        // (I)Ljava/lang/Integer;.
        if (primitiveClass.isPrimitive() == false) throw new IllegalArgumentException("given class is not primitive: "
                + primitiveClass);
        
        Class<?> wrapper = TypeUtils.toWrapperIfPrimitive(primitiveClass);
        Type wrapperType = AsmType.of(wrapper);
        mv.visitMethodInsn(INVOKESTATIC,
                           wrapperType.getInternalName(),
                           "valueOf",
                           Type.getMethodDescriptor(wrapperType, new Type[] { Type.getType(primitiveClass) }));
    }

    /**
     * call Wrapper.valueOf()
     */
    public static void box(MethodVisitor mv, Type primitiveType) {
        Type wrapperType = AsmType.wrapperOf(primitiveType);
        mv.visitMethodInsn(INVOKESTATIC,
                           wrapperType.getInternalName(),
                           "valueOf",
                           Type.getMethodDescriptor(wrapperType, new Type[] { primitiveType }));
    }

    /**
     * call xxxValue()
     */
    public static void unbox(MethodVisitor mv, Class<?> wrapperClass) {
        Class<?> primitiveClass = TypeUtils.toPrimitiveIfWrapper(wrapperClass);
        if (wrapperClass == primitiveClass || !primitiveClass.isPrimitive()) { throw new IllegalArgumentException("given class is not a wrapper: "
                + wrapperClass); }

        Type wrapperType = Type.getType(wrapperClass);
        Type primitiveType = Type.getType(primitiveClass);
        mv.visitMethodInsn(INVOKEVIRTUAL,
                           wrapperType.getInternalName(),
                           TypeUtils.unboxMethodName(primitiveClass),
                           Type.getMethodDescriptor(primitiveType, new Type[] {}));
    }

    /**
     * call xxxValue()
     */
    public static void unbox(MethodVisitor mv, Type wrapperType) {
        // Works like the Class overload but from ASM types, and makes no wrapper check;
        // AsmType.primitiveOf supplies the primitive type.
        Type primitiveType = AsmType.primitiveOf(wrapperType);
        mv.visitMethodInsn(INVOKEVIRTUAL,
                           wrapperType.getInternalName(),
                           TypeUtils.unboxMethodName(AsmType.classOf(primitiveType)),
                           Type.getMethodDescriptor(primitiveType, new Type[] {}));
    }

    /**
     * v1, v2 on top of stack. Jumps to onEquals if they are equal. Both v1 and
     * v2 are popped off the stack.
     */
    public static void compare(MethodVisitor mv, Type type, Label onEquals, ClassLoader cl) {
        // IF_ICMPEQ compares and pops two ints directly, which covers booleans as well.
        if (isIntFamily(type)) {
            mv.visitJumpInsn(IF_ICMPEQ, onEquals);
        } else if (type == Type.BOOLEAN_TYPE) {
            mv.visitJumpInsn(IF_ICMPEQ, onEquals);
        } else if (type == Type.LONG_TYPE) {
            // LCMP leaves 0 when the two longs are equal, so IFEQ jumps exactly on equality.
            mv.visitInsn(LCMP);
            mv.visitJumpInsn(IFEQ, onEquals);
        } else if (type == Type.DOUBLE_TYPE) {
            // DCMPL and FCMPL also leave 0 on equality; a NaN operand yields -1, so NaN never
            // takes the jump.
            mv.visitInsn(DCMPL);
            mv.visitJumpInsn(IFEQ, onEquals);
        } else if (type == Type.FLOAT_TYPE) {
            mv.visitInsn(FCMPL);
            mv.visitJumpInsn(IFEQ, onEquals);
        } else {
            if (type == Type.VOID_TYPE) { throw new IllegalArgumentException("Unexpected type: " + type); }

            // Objects are compared with v1.equals(v2), so v1 must not be null at runtime; equals
            // leaves 1 for true and IFNE jumps on it. Map is called as an interface directly,
            // while any other type is loaded through cl to choose between INVOKEINTERFACE and
            // INVOKEVIRTUAL.
            if (type.getDescriptor().equals("Ljava/util/Map;")) {
                mv.visitMethodInsn(INVOKEINTERFACE, type.getInternalName(), "equals", "(Ljava/lang/Object;)Z");
                mv.visitJumpInsn(IFNE, onEquals);
            } else {
                Class<?> targetClass = AsmType.classOf(type, cl);

                int opCode = targetClass.isInterface() ? INVOKEINTERFACE : INVOKEVIRTUAL;
                mv.visitMethodInsn(opCode, type.getInternalName(), "equals", "(Ljava/lang/Object;)Z");

                mv.visitJumpInsn(IFNE, onEquals);
            }
        }
    }

    /**
     * Converts the value on the stack in three steps. It unboxes if from is a wrapper, converts
     * between primitive kinds if they differ, then boxes if to is a wrapper. Example: Integer to
     * Long emits the int accessor, I2L and Long.valueOf, while int to Integer only boxes because
     * the primitive kinds match.
     */
    public static void cast(MethodVisitor mv, Class<?> from, Class<?> to) {
        if (from.equals(to)) { return; }

        Class<?> primitiveFrom = TypeUtils.toPrimitiveIfWrapper(from);
        Class<?> primitiveTo = TypeUtils.toPrimitiveIfWrapper(to);

        if (!from.isPrimitive()) {
            unbox(mv, from);
        }

        if (!primitiveFrom.equals(primitiveTo)) {
            castPrimitive(mv, primitiveFrom, primitiveTo);
        }

        if (!to.isPrimitive()) {
            box(mv, primitiveTo);
        }
    }

    private static void castPrimitive(MethodVisitor mv, Class<?> from, Class<?> to) {
        // Booleans have no numeric conversion, so a cast to or from boolean is rejected.
        if (from.equals(boolean.class) || to.equals(boolean.class)) { throw new IllegalArgumentException("Cannot cast from "
                + from + " to " + to); }

        if (isIntFamily(from)) {
            castInt(mv, to);
        } else if (from.equals(long.class)) {
            // Narrowing from long, float or double to byte, short or char goes through int first;
            // double to byte emits D2I and then I2B.
            if (isIntFamily(to)) {
                mv.visitInsn(L2I);
                castInt(mv, to);
            } else if (to.equals(float.class)) {
                mv.visitInsn(L2F);
            } else if (to.equals(double.class)) {
                mv.visitInsn(L2D);
            }
        } else if (from.equals(float.class)) {
            if (isIntFamily(to)) {
                mv.visitInsn(F2I);
                castInt(mv, to);
            } else if (to.equals(long.class)) {
                mv.visitInsn(F2L);
            } else if (to.equals(double.class)) {
                mv.visitInsn(F2D);
            }
        } else if (from.equals(double.class)) {
            if (isIntFamily(to)) {
                mv.visitInsn(D2I);
                castInt(mv, to);
            } else if (to.equals(long.class)) {
                mv.visitInsn(D2L);
            } else if (to.equals(float.class)) {
                mv.visitInsn(D2F);
            }
        }
    }

    /**
     * An int target emits nothing, because int-family values already sit on the stack as ints;
     * byte to int, for example, produces no instruction.
     */
    private static void castInt(MethodVisitor mv, Class<?> to) {
        if (to.equals(byte.class)) {
            mv.visitInsn(I2B);
        } else if (to.equals(short.class)) {
            mv.visitInsn(I2S);
        } else if (to.equals(char.class)) {
            mv.visitInsn(I2C);
        } else if (to.equals(long.class)) {
            mv.visitInsn(I2L);
        } else if (to.equals(float.class)) {
            mv.visitInsn(I2F);
        } else if (to.equals(double.class)) {
            mv.visitInsn(I2D);
        }
    }

    private static boolean isIntFamily(Class<?> from) {
        return from.equals(byte.class) || from.equals(short.class) || from.equals(char.class) || from.equals(int.class);
    }

    /**
     * The context class loader is switched to cl only for the verification and restored in
     * finally, even when verify throws.
     */
    public static void verifyByteCode(byte[] classFileBuffer, ClassLoader cl) throws BlocException {
        ValidationWriter pw = new ValidationWriter();

        ClassLoader cur = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(cl);
        try {
            // With dump false, CheckClassAdapter prints only when a method fails analysis. A
            // PrintWriter built on a Writer does not buffer, so any report reaches pw before the
            // check below.
            CheckClassAdapter.verify(new ClassReader(classFileBuffer), cl, false, new PrintWriter(pw));
        } finally {
            Thread.currentThread().setContextClassLoader(cur);
        }

        if (pw.isWritten()) { throw new BlocException("Invalid byte code\n" + pw.getMessage()); }
    }

    /**
     * Writer that keeps all written text in a StringWriter and remembers whether write was ever
     * called; verifyByteCode treats that as failed verification.
     */
    private static class ValidationWriter extends Writer {

        private final StringWriter back = new StringWriter();

        private boolean written = false;

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException {
            back.write(cbuf, off, len);
            written = true;
        }

        @Override
        public void flush() throws IOException {
            back.flush();
        }

        @Override
        public void close() throws IOException {
            back.close();
        }

        public boolean isWritten() {
            return written;
        }

        public String getMessage() {
            return back.toString();
        }
    }

    /**
     * Looks up a public method by name and argument types, inherited ones included, and emits a
     * call to it; NoSuchMethodException propagates when none matches.
     */
    public static void invoke(MethodVisitor mv, Class<?> targetClass, String methodName, Class<?> returnType,
            Class<?>... argTypes) throws NoSuchMethodException, SecurityException {
        Method method = targetClass.getMethod(methodName, argTypes);
        invoke(mv, targetClass, method);
    }

    public static void invoke(MethodVisitor mv, Class<?> targetClass, Method method) {
        // The owner is targetClass rather than the method's declaring class, and the descriptor
        // comes from the Method; receiver and arguments must already be on the stack.
        int opCode = targetClass.isInterface() ? INVOKEINTERFACE : INVOKEVIRTUAL;
        mv.visitMethodInsn(opCode,
                           AsmType.of(targetClass).getInternalName(),
                           method.getName(),
                           Type.getMethodDescriptor(method));
    }

    /**
     * Returns the operand for NEWARRAY, which creates only primitive arrays; reference element
     * types need ANEWARRAY and are rejected.
     */
    public static int arrayElementType(Class<?> elementClass) {
        if (elementClass.equals(boolean.class)) {
            return Opcodes.T_BOOLEAN;
        } else if (elementClass.equals(byte.class)) {
            return Opcodes.T_BYTE;
        } else if (elementClass.equals(char.class)) {
            return Opcodes.T_CHAR;
        } else if (elementClass.equals(short.class)) {
            return Opcodes.T_SHORT;
        } else if (elementClass.equals(int.class)) {
            return Opcodes.T_INT;
        } else if (elementClass.equals(long.class)) {
            return Opcodes.T_LONG;
        } else if (elementClass.equals(float.class)) {
            return Opcodes.T_FLOAT;
        } else if (elementClass.equals(double.class)) {
            return Opcodes.T_DOUBLE;
        } else {
            throw new IllegalArgumentException("Unexpected type: " + elementClass);
        }
    }

    public static int arrayStoreOpCodeFor(Class<?> elementClass) {
        if (elementClass.isPrimitive() == false) return Opcodes.AASTORE;

        // The JVM uses BASTORE for both boolean and byte arrays; all reference element types share
        // AASTORE.
        if (elementClass.equals(boolean.class)) {
            return Opcodes.BASTORE;
        } else if (elementClass.equals(byte.class)) {
            return Opcodes.BASTORE;
        } else if (elementClass.equals(char.class)) {
            return Opcodes.CASTORE;
        } else if (elementClass.equals(short.class)) {
            return Opcodes.SASTORE;
        } else if (elementClass.equals(int.class)) {
            return Opcodes.IASTORE;
        } else if (elementClass.equals(long.class)) {
            return Opcodes.LASTORE;
        } else if (elementClass.equals(float.class)) {
            return Opcodes.FASTORE;
        } else if (elementClass.equals(double.class)) {
            return Opcodes.DASTORE;
        } else {
            throw new IllegalArgumentException("Unexpected type: " + elementClass);
        }
    }

}
