/*
 * Uses ASM to generate, at runtime, a final subclass of ProcedureMethodInvoker per procedure. Its
 * invokeMethod casts the resource to its class, takes each argument from the array, casts or
 * unboxes it, and calls the procedure method directly with invokevirtual. It then boxes the result
 * or replaces it with null. All classes are defined in one DefiningClassLoader built on the given
 * loader. Names come from the procedure path plus a counter. generate builds the class and then
 * creates it through its public no-arg constructor.
 */
package com.nhncorp.lucy.bloc.core.processor;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.clazz.AsmType;
import com.nhncorp.lucy.bloc.core.clazz.BlocClassWriter;
import com.nhncorp.lucy.bloc.core.clazz.CodeGenUtils;
import com.nhncorp.lucy.bloc.core.clazz.DefiningClassLoader;
import com.nhncorp.lucy.bloc.core.clazz.TypeUtils;
import com.nhncorp.lucy.bloc.core.module.ProcedureInfo;
import com.nhncorp.lucy.bloc.core.module.ResourceInfo;
import com.nhncorp.lucy.bloc.core.module.ServicePath;
import com.nhncorp.lucy.bloc.core.schema.Field;
import com.nhncorp.lucy.bloc.core.schema.RecordSchema;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class ProcedureMethodInvokerGenerator implements Opcodes {

    private static final Type PROCEDURE_METHOD_INVOKER_TYPE = AsmType
            .of(ProcedureMethodInvoker.class);

    /**
     * Resolves to "com.nhncorp.lucy.bloc.core.processor.gen.invoker.", the package prefix of every
     * generated class.
     */
    private static final String GENERATED_CLASS_PACKAGE = ProcedureMethodInvokerGenerator.class
            .getPackage().getName() + ".gen.invoker.";

    private final DefiningClassLoader classLoader;

    /**
     * Atomic, so concurrent generate calls still get distinct name suffixes.
     */
    private final AtomicInteger classCounter = new AtomicInteger();

    public ProcedureMethodInvokerGenerator(ClassLoader classLoader) {
        this.classLoader = new DefiningClassLoader(classLoader);
    }

    /**
     * Every '-', '_', '.' and '/' in the path string becomes '.', e.g. "a-b_c" gives "a.b.c",
     * followed by '_' and a counter so each generated name is unique in the loader.
     */
    private String makeClassName(final ServicePath procedurePath) {
        return GENERATED_CLASS_PACKAGE
                + procedurePath.toString().replaceAll("[-_./]", ".")
                + "_" + classCounter.incrementAndGet();
    }

    public ProcedureMethodInvoker generate(final ResourceInfo resource,
                                           final ProcedureInfo procedure) throws BlocException {
        Class<? extends ProcedureMethodInvoker> invokerClass = generateClass(resource, procedure);

        try {
            // Calls the generated public no-arg constructor; a failure here is rethrown as
            // BlocException naming the procedure.
            return invokerClass.newInstance();
        } catch (InstantiationException| IllegalAccessException e) {
            throw new BlocException("Fail to instantiate ContainerRequestProcessor for: "
                    + procedure, e);
        }
    }

    private Class<? extends ProcedureMethodInvoker> generateClass(ResourceInfo resource,
                                                                  ProcedureInfo procedure)
            throws BlocException {
        String className = makeClassName(procedure.getPath());
        String internalName = className.replace('.', '/');
        String descriptor = Type.getObjectType(internalName).getDescriptor();
        // COMPUTE_FRAMES makes ASM compute stack map frames and the max stack and locals, which is
        // why both methods below end with visitMaxs(0, 0).
        ClassWriter classWriter = new BlocClassWriter(ClassWriter.COMPUTE_FRAMES, classLoader);

        //byte code start
        classWriter.visit(V1_7, ACC_PUBLIC + ACC_FINAL + ACC_SUPER,
                internalName, null,
                PROCEDURE_METHOD_INVOKER_TYPE.getInternalName(), null);
        //constructorVisitor start
        MethodVisitor constructorVisitor =
                classWriter.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        constructorVisitor.visitCode();
        Label startLabel = new Label();
        constructorVisitor.visitLabel(startLabel);
        constructorVisitor.visitVarInsn(ALOAD, 0);
        // The constructor only calls the no-arg super constructor and returns.
        constructorVisitor.visitMethodInsn(INVOKESPECIAL, PROCEDURE_METHOD_INVOKER_TYPE
                .getInternalName(), "<init>", "()V");
        constructorVisitor.visitInsn(RETURN);
        Label endLabel = new Label();
        constructorVisitor.visitLabel(endLabel);
        // Records slot 0 as "this" between the two labels for debugging info.
        constructorVisitor.visitLocalVariable("this", descriptor, null, startLabel, endLabel, 0);
        constructorVisitor.visitMaxs(0, 0);
        constructorVisitor.visitEnd();
        //constructorVisitor end

        Type resourceType = AsmType.of(resource.getClassName());

        //invokeMethod start
        MethodVisitor invokeVisitor =
                classWriter.visitMethod(ACC_PROTECTED + ACC_FINAL, "invokeMethod",
                        "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;",
                        null, null);
        invokeVisitor.visitCode();
        //resource type cast
        invokeVisitor.visitVarInsn(ALOAD, 1);
        // After CHECKCAST the resource stays on the operand stack as the receiver for the
        // invokevirtual below; the arguments are pushed on top of it in order.
        invokeVisitor.visitTypeInsn(CHECKCAST, resourceType.getInternalName());
        //args cast and type unbox/cast
        RecordSchema paramsRecordSchema = procedure.getParamsSchema();
        List<Field> paramFields = paramsRecordSchema.getFields();
        Type[] parameterTypes = new Type[paramFields.size()];
        Class<?>[] parameterClass = procedure.getMethod().getParameterTypes();
        // For each parameter i, emits: load args, push i, AALOAD, then cast. For example, an int
        // parameter at index 1 becomes args[1] cast to Integer and unboxed to int, while a String
        // parameter is only cast to String.
        for (int i = 0; i < parameterClass.length; i++) {
            Class<?> requiredClass = parameterClass[i];
            // The call descriptor is built from the method's reflected parameter classes.
            parameterTypes[i] = AsmType.of(requiredClass);
            invokeVisitor.visitVarInsn(ALOAD, 2);
            CodeGenUtils.pushIntConstant(invokeVisitor, i);
            invokeVisitor.visitInsn(AALOAD);
            if (requiredClass.isPrimitive()) {
                Class<?> wrapperClass = TypeUtils.toWrapperIfPrimitive(requiredClass);
                Type wrapperType = AsmType.of(wrapperClass);
                invokeVisitor.visitTypeInsn(CHECKCAST, wrapperType.getInternalName());
                CodeGenUtils.unbox(invokeVisitor, wrapperType);
            } else {
                invokeVisitor.visitTypeInsn(CHECKCAST, AsmType.of(requiredClass).getInternalName());
            }
        }
        Class<?> resultClass = procedure.getMethod().getReturnType();
        Type resultType = AsmType.of(resultClass);
        // For example, a method int add(int, int) gives the descriptor "(II)I"; the reflected
        // method name and types must match the resource class for the call to link.
        invokeVisitor.visitMethodInsn(
                INVOKEVIRTUAL,
                resourceType.getInternalName(),
                procedure.getMethodName(),
                Type.getMethodDescriptor(resultType, parameterTypes));

        //standardize return type (null or Object)
        if (procedure.hasResult()) {
            if (resultClass.isPrimitive()) {
                CodeGenUtils.box(invokeVisitor, resultClass);
            }
        } else {
            invokeVisitor.visitInsn(ACONST_NULL);
        }
        invokeVisitor.visitInsn(ARETURN);
        Label endInvokeLabel = new Label();
        invokeVisitor.visitLabel(endInvokeLabel);
        invokeVisitor.visitMaxs(0, 0);
        invokeVisitor.visitEnd();
        //invokeMethod end

        classWriter.visitEnd();
        //byte code end

        byte[] bytes = classWriter.toByteArray();
        // The class is defined in the shared loader under the dotted class name; the cast is
        // unchecked and relies on the superclass set in visit above.
        Class<? extends ProcedureMethodInvoker> invokerClass = (Class<? extends ProcedureMethodInvoker>) classLoader.defineClass(className,
                bytes);
        // The generated bytes are checked through CodeGenUtils against the same loader before the
        // class is returned.
        CodeGenUtils.verifyByteCode(bytes, classLoader);
        return invokerClass;
    }

}
