/*
 * Builds with ASM a subclass of Thrift's ProcessFunction for one procedure, typed on
 * RequestMetadata and the procedure's generated params struct, and defines it in the given
 * DefiningClassLoader. generate() writes the processor field, then the constructor, isOneway,
 * getEmptyArgsInstance, getResult and the erased bridge methods; each emitter writes into the
 * shared cw field that generate sets. The struct classes come from FunctionInfo and are read by
 * reflection for their toUserType and fromUserType signatures. The result struct's StructInfo
 * decides whether a success value is written. At request time the generated object holds no state
 * besides the processor passed to its constructor.
 */
package com.nhncorp.lucy.bloc.thrift.cg;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.clazz.AsmType;
import com.nhncorp.lucy.bloc.core.clazz.BlocClassWriter;
import com.nhncorp.lucy.bloc.core.clazz.CodeGenUtils;
import com.nhncorp.lucy.bloc.core.clazz.DefiningClassLoader;
import com.nhncorp.lucy.bloc.core.module.ProcedureInfo;
import com.nhncorp.lucy.bloc.core.module.ServicePath;
import com.nhncorp.lucy.bloc.core.params.ParamMapToArray;
import com.nhncorp.lucy.bloc.core.processor.BlocRequest;
import com.nhncorp.lucy.bloc.core.processor.BlocResult;
import com.nhncorp.lucy.bloc.core.processor.ExactRequestProcessor;
import com.nhncorp.lucy.bloc.core.schema.RecordSchema;
import com.nhncorp.lucy.bloc.thrift.RequestMetadata;
import com.nhncorp.lucy.bloc.thrift.ThriftRequest;
import com.nhncorp.lucy.bloc.thrift.factory.ClassNaming;
import com.nhncorp.lucy.bloc.thrift.factory.FunctionInfo;
import com.nhncorp.lucy.bloc.thrift.factory.StructField;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.thrift.ProcessFunction;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBase;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Generates, loads and verifies the ProcessFunction of one procedure. The generated getResult turns
 * the params struct into the procedure's argument array, calls the ExactRequestProcessor given to
 * the constructor with a ThriftRequest, and puts the return value into a new result struct. A
 * failed call is answered with a TApplicationException (INTERNAL_ERROR) naming the result code
 * and the cause.
 */
public class ProcessFunctionGenerator implements Opcodes {

    /**
     * Field of the generated class holding the ExactRequestProcessor. getResult reads it twice:
     * once for the procedure info and once to process the request.
     */
    private static final String PROCESSOR_FIELD = "processor";
    private static final Type PROCESSOR_TYPE = AsmType.of(ExactRequestProcessor.class);
    private static final Type METADATA_TYPE = AsmType.of(RequestMetadata.class);
    private static final Type TBASE_TYPE = AsmType.of(TBase.class);

    private final FunctionInfo functionInfo;
    private final ClassNaming.FunctionNaming naming;
    private final DefiningClassLoader classLoader;
    /**
     * paramsType and resultType are taken from the struct classes at construction, so those
     * classes must already be loadable when the generator is built.
     */
    private final Type functionType;
    private final Type paramsType;
    private final Type resultType;
    private ClassWriter cw;

    public ProcessFunctionGenerator(FunctionInfo functionInfo, ClassNaming.FunctionNaming naming,
            DefiningClassLoader classLoader) {
        this.functionInfo = functionInfo;
        this.naming = naming;
        this.classLoader = classLoader;
        this.functionType = Type.getObjectType(naming.processFunctionClassInternalName());
        this.paramsType = AsmType.of(functionInfo.getParamsStructClass());
        this.resultType = AsmType.of(functionInfo.getResultStructClass());
    }

    /**
     * The params and result struct classes must already be defined in the loader.
     */
    @SuppressWarnings("unchecked")
    public Class<ProcessFunction<RequestMetadata, ? extends TBase>> generate() throws BlocException {
        // COMPUTE_FRAMES lets ASM compute frames and maximum stack and locals, so visitMaxs(0, 0)
        // is enough in the emitted methods.
        this.cw = new BlocClassWriter(ClassWriter.COMPUTE_FRAMES, classLoader);
        // Generic signature ProcessFunction<RequestMetadata, Params>. No interfaces are added.
        cw.visit(V1_7, ACC_PUBLIC + ACC_SUPER, functionType.getInternalName(),
            "Lorg/apache/thrift/ProcessFunction<" + METADATA_TYPE.getDescriptor() + paramsType.getDescriptor() + ">;",
            "org/apache/thrift/ProcessFunction", null);
        cw.visitField(ACC_PRIVATE + ACC_FINAL, PROCESSOR_FIELD, PROCESSOR_TYPE.getDescriptor(), null, null).visitEnd();

        constructor();
        methodIsOneway();
        methodGetEmptyArgsInstance();
        methodGetResult();
        bridgeMethods();

        cw.visitEnd();
        byte[] bytes = cw.toByteArray();
        // The class is defined first and then verified. The unchecked cast relies on the
        // superclass written by visit above.
        Class<?> generated = classLoader.defineClass(functionType.getClassName(), bytes);
        CodeGenUtils.verifyByteCode(bytes, classLoader);
        return (Class<ProcessFunction<RequestMetadata, ? extends TBase>>) generated;
    }

    /**
     * The public one-argument constructor ProcessFunctionFactory looks up. The function name is
     * the Thrift method name clients call.
     */
    private void constructor() {
        // Descriptor (ExactRequestProcessor)V: one argument, stored into the processor field after
        // the super call.
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", Type.getMethodDescriptor(Type.VOID_TYPE, PROCESSOR_TYPE),
            null, null);
        mv.visitCode();
        Label start = new Label();
        mv.visitLabel(start);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitLdcInsn(naming.functionName());
        mv.visitMethodInsn(INVOKESPECIAL, "org/apache/thrift/ProcessFunction", "<init>", "(Ljava/lang/String;)V", false);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitFieldInsn(PUTFIELD, functionType.getInternalName(), PROCESSOR_FIELD, PROCESSOR_TYPE.getDescriptor());
        mv.visitInsn(RETURN);
        Label end = new Label();
        mv.visitLabel(end);
        mv.visitLocalVariable("this", functionType.getDescriptor(), null, start, end, 0);
        mv.visitLocalVariable("processor", PROCESSOR_TYPE.getDescriptor(), null, start, end, 1);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Every procedure answers, so no function is one-way.
     */
    private void methodIsOneway() {
        MethodVisitor mv = cw.visitMethod(ACC_PROTECTED, "isOneway", "()Z", null, null);
        mv.visitCode();
        mv.visitInsn(ICONST_0);
        mv.visitInsn(IRETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    private void methodGetEmptyArgsInstance() {
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "getEmptyArgsInstance", Type.getMethodDescriptor(paramsType), null,
            null);
        mv.visitCode();
        // Returns a fresh, empty params struct on each call. Thrift reads the incoming arguments
        // into it before calling getResult.
        mv.visitTypeInsn(NEW, paramsType.getInternalName());
        mv.visitInsn(DUP);
        mv.visitMethodInsn(INVOKESPECIAL, paramsType.getInternalName(), "<init>", "()V", false);
        mv.visitInsn(ARETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Locals: 0 this, 1 metadata, 2 params struct, 3 procedure info, 4 argument array, 5 call
     * result, 6 result struct, 7 map handed to the result struct's fromUserType.
     */
    private void methodGetResult() {
        // Slots 0 to 2 are fixed by the method descriptor (this, metadata, params struct). The
        // locals stored by the generated code start at 3, so they must not reuse those slots.
        final int metadataAt = 1;
        final int argsAt = 2;
        final int procedureAt = 3;
        final int argumentsAt = 4;
        final int blocResultAt = 5;
        final int resultAt = 6;
        final int resultMapAt = 7;

        // Descriptor (RequestMetadata, Params)TBase, declared to throw TException. This is the
        // typed form that the bridge below forwards to.
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "getResult",
            Type.getMethodDescriptor(TBASE_TYPE, METADATA_TYPE, paramsType), null,
            new String[] { "org/apache/thrift/TException" });
        mv.visitCode();
        Label start = new Label();
        mv.visitLabel(start);

        // ProcedureInfo procedure = this.processor.getProcedureInfo();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, functionType.getInternalName(), PROCESSOR_FIELD, PROCESSOR_TYPE.getDescriptor());
        // The procedure info is fetched from the processor on every call, not cached in the
        // generated class.
        invoke(mv, ExactRequestProcessor.class, "getProcedureInfo");
        mv.visitVarInsn(ASTORE, procedureAt);

        // Object[] arguments = new ParamMapToArray(args.toUserType(), procedure.getParamsSchema()).convert();
        Type paramMapToArrayType = AsmType.of(ParamMapToArray.class);
        // NEW and DUP come before the constructor arguments, so the uninitialized object stays
        // under them until INVOKESPECIAL consumes them.
        mv.visitTypeInsn(NEW, paramMapToArrayType.getInternalName());
        mv.visitInsn(DUP);
        mv.visitVarInsn(ALOAD, argsAt);
        // toUserType's descriptor is read from the loaded params class by reflection. Its result
        // is cast to Map, the type ParamMapToArray's constructor takes together with the
        // procedure's params RecordSchema.
        mv.visitMethodInsn(INVOKEVIRTUAL, paramsType.getInternalName(), "toUserType",
            Type.getMethodDescriptor(findMethod(functionInfo.getParamsStructClass(), "toUserType")), false);
        mv.visitTypeInsn(CHECKCAST, "java/util/Map");
        mv.visitVarInsn(ALOAD, procedureAt);
        invoke(mv, ProcedureInfo.class, "getParamsSchema");
        mv.visitMethodInsn(INVOKESPECIAL, paramMapToArrayType.getInternalName(), "<init>",
            Type.getMethodDescriptor(Type.VOID_TYPE, AsmType.of(Map.class), AsmType.of(RecordSchema.class)), false);
        // The resulting array is stored once and later passed into ThriftRequest together with the
        // metadata and the procedure's ServicePath.
        invoke(mv, ParamMapToArray.class, "convert");
        mv.visitVarInsn(ASTORE, argumentsAt);

        // BlocResult blocResult = this.processor.process(new ThriftRequest(metadata, procedure.getPath(), arguments));
        Type requestType = AsmType.of(ThriftRequest.class);
        // The processor reference is pushed before the request is built, so it sits under the new
        // ThriftRequest as the receiver of process.
        mv.visitVarInsn(ALOAD, 0);
        mv.visitFieldInsn(GETFIELD, functionType.getInternalName(), PROCESSOR_FIELD, PROCESSOR_TYPE.getDescriptor());
        mv.visitTypeInsn(NEW, requestType.getInternalName());
        mv.visitInsn(DUP);
        mv.visitVarInsn(ALOAD, metadataAt);
        mv.visitVarInsn(ALOAD, procedureAt);
        invoke(mv, ProcedureInfo.class, "getPath");
        mv.visitVarInsn(ALOAD, argumentsAt);
        mv.visitMethodInsn(INVOKESPECIAL, requestType.getInternalName(), "<init>", Type.getMethodDescriptor(Type.VOID_TYPE,
            METADATA_TYPE, AsmType.of(ServicePath.class), AsmType.of(Object[].class)), false);
        // process is called with INVOKEVIRTUAL on ExactRequestProcessor, and its descriptor takes
        // BlocRequest, the type the new ThriftRequest is passed as.
        mv.visitMethodInsn(INVOKEVIRTUAL, PROCESSOR_TYPE.getInternalName(), "process",
            Type.getMethodDescriptor(AsmType.of(BlocResult.class), AsmType.of(BlocRequest.class)), false);
        mv.visitVarInsn(ASTORE, blocResultAt);

        // if (!blocResult.isSuccess()) throw new TApplicationException(INTERNAL_ERROR, message);
        mv.visitVarInsn(ALOAD, blocResultAt);
        invoke(mv, BlocResult.class, "isSuccess");
        Label labelSuccess = new Label();
        // IFNE jumps when isSuccess is true (non-zero). When it is false, control falls into the
        // throw sequence, which ends with ATHROW, so nothing after it runs on that path.
        mv.visitJumpInsn(IFNE, labelSuccess);
        throwApplicationException(mv, procedureAt, blocResultAt);

        // Result result = new Result();
        mv.visitLabel(labelSuccess);
        // Reached only through the jump on success. COMPUTE_FRAMES adds the frame this branch
        // target needs.
        mv.visitTypeInsn(NEW, resultType.getInternalName());
        mv.visitInsn(DUP);
        mv.visitMethodInsn(INVOKESPECIAL, resultType.getInternalName(), "<init>", "()V", false);
        mv.visitVarInsn(ASTORE, resultAt);

        // A void procedure's result struct has no success field and stays empty.
        if (hasSuccessField()) {
            // hasSuccessField runs at generation time, so the generated code has no runtime check.
            // Only the bytecode for the success case is emitted or left out.
            mv.visitTypeInsn(NEW, "java/util/HashMap");
            mv.visitInsn(DUP);
            mv.visitMethodInsn(INVOKESPECIAL, "java/util/HashMap", "<init>", "()V", false);
            mv.visitVarInsn(ASTORE, resultMapAt);
            mv.visitVarInsn(ALOAD, resultMapAt);
            // The return value goes into the map under the key success, matching the result
            // struct's field name, and fromUserType then reads the map.
            mv.visitLdcInsn("success");
            mv.visitVarInsn(ALOAD, blocResultAt);
            invoke(mv, BlocResult.class, "getReturnValue");
            mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map", "put",
                "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", true);
            // Map.put returns the previous value, which is popped to keep the stack balanced.
            mv.visitInsn(POP);
            Method fromUserType = findMethod(functionInfo.getResultStructClass(), "fromUserType");
            mv.visitVarInsn(ALOAD, resultAt);
            mv.visitVarInsn(ALOAD, resultMapAt);
            // The map is cast to whatever type fromUserType declares for its single parameter,
            // since that type follows the record schema.
            mv.visitTypeInsn(CHECKCAST, AsmType.of(fromUserType.getParameterTypes()[0]).getInternalName());
            mv.visitMethodInsn(INVOKEVIRTUAL, resultType.getInternalName(), "fromUserType",
                Type.getMethodDescriptor(fromUserType), false);
        }

        mv.visitVarInsn(ALOAD, resultAt);
        mv.visitInsn(ARETURN);
        Label end = new Label();
        mv.visitLabel(end);
        // Local variable entries name the parameters only, as debug information.
        mv.visitLocalVariable("this", functionType.getDescriptor(), null, start, end, 0);
        mv.visitLocalVariable("metadata", METADATA_TYPE.getDescriptor(), null, start, end, metadataAt);
        mv.visitLocalVariable("args", paramsType.getDescriptor(), null, start, end, argsAt);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * Emits: throw new TApplicationException(INTERNAL_ERROR, "Fail to call " + path + " [" + code
     * + "]: " + failCause). The message keeps the cause's own text, for example
     * "... [106]: ...UserException: java.lang.IllegalStateException: boom".
     */
    private void throwApplicationException(MethodVisitor mv, int procedureAt, int blocResultAt) {
        String applicationException = AsmType.of(TApplicationException.class).getInternalName();
        mv.visitTypeInsn(NEW, applicationException);
        mv.visitInsn(DUP);
        // INTERNAL_ERROR is an int constant of TApplicationException, pushed for the (int, String)
        // constructor that is called after the message is built.
        CodeGenUtils.pushIntConstant(mv, TApplicationException.INTERNAL_ERROR);
        mv.visitTypeInsn(NEW, "java/lang/StringBuilder");
        mv.visitInsn(DUP);
        mv.visitLdcInsn("Fail to call ");
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/StringBuilder", "<init>", "(Ljava/lang/String;)V", false);
        mv.visitVarInsn(ALOAD, procedureAt);
        invoke(mv, ProcedureInfo.class, "getPath");
        // The path is appended as Object, so its toString gives the text. The code is appended
        // with append(int), and the fail cause again as Object.
        appendObject(mv);
        mv.visitLdcInsn(" [");
        appendString(mv);
        mv.visitVarInsn(ALOAD, blocResultAt);
        invoke(mv, BlocResult.class, "getCode");
        // This descriptor requires getCode to return an int.
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/StringBuilder", "append", "(I)Ljava/lang/StringBuilder;", false);
        mv.visitLdcInsn("]: ");
        appendString(mv);
        mv.visitVarInsn(ALOAD, blocResultAt);
        invoke(mv, BlocResult.class, "getFailCause");
        appendObject(mv);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/StringBuilder", "toString", "()Ljava/lang/String;", false);
        mv.visitMethodInsn(INVOKESPECIAL, applicationException, "<init>", "(ILjava/lang/String;)V", false);
        // ATHROW ends the failure path, so a failed call never builds a result struct.
        mv.visitInsn(ATHROW);
    }

    /**
     * Both append helpers expect the StringBuilder and then the value on the stack, and they leave
     * the builder there for the next append.
     */
    private static void appendObject(MethodVisitor mv) {
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/StringBuilder", "append",
            "(Ljava/lang/Object;)Ljava/lang/StringBuilder;", false);
    }

    private static void appendString(MethodVisitor mv) {
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/StringBuilder", "append",
            "(Ljava/lang/String;)Ljava/lang/StringBuilder;", false);
    }

    /**
     * ProcessFunction declares getResult(I, T) and getEmptyArgsInstance() with erased types. These
     * bridges cast and forward to the typed methods.
     */
    private void bridgeMethods() {
        // Descriptor (Object, TBase)TBase, the erased form of ProcessFunction's getResult. It
        // casts both arguments and forwards them.
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC + ACC_BRIDGE + ACC_SYNTHETIC, "getResult",
            "(Ljava/lang/Object;Lorg/apache/thrift/TBase;)Lorg/apache/thrift/TBase;", null,
            new String[] { "org/apache/thrift/TException" });
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitVarInsn(ALOAD, 1);
        mv.visitTypeInsn(CHECKCAST, METADATA_TYPE.getInternalName());
        mv.visitVarInsn(ALOAD, 2);
        mv.visitTypeInsn(CHECKCAST, paramsType.getInternalName());
        // INVOKEVIRTUAL on the generated class reaches the typed getResult written by
        // methodGetResult.
        mv.visitMethodInsn(INVOKEVIRTUAL, functionType.getInternalName(), "getResult",
            Type.getMethodDescriptor(TBASE_TYPE, METADATA_TYPE, paramsType), false);
        mv.visitInsn(ARETURN);
        // Given by hand: the stack holds this plus two arguments, and the locals are this plus two
        // parameters. COMPUTE_FRAMES recomputes them in any case.
        mv.visitMaxs(3, 3);
        mv.visitEnd();

        mv = cw.visitMethod(ACC_PUBLIC + ACC_BRIDGE + ACC_SYNTHETIC, "getEmptyArgsInstance",
            "()Lorg/apache/thrift/TBase;", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKEVIRTUAL, functionType.getInternalName(), "getEmptyArgsInstance",
            Type.getMethodDescriptor(paramsType), false);
        mv.visitInsn(ARETURN);
        mv.visitMaxs(1, 1);
        mv.visitEnd();
    }

    private boolean hasSuccessField() {
        // Scans the result struct's fields by name and stops at the first one named success.
        for (StructField field : functionInfo.getResultStructInfo().getFields()) {
            if ("success".equals(field.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls the public no-argument method of the given class, with INVOKEINTERFACE when the class
     * is an interface.
     */
    private static void invoke(MethodVisitor mv, Class<?> owner, String methodName) {
        // findMethod picks the method by name, and CodeGenUtils emits the call for that Method and
        // its declaring owner.
        CodeGenUtils.invoke(mv, owner, findMethod(owner, methodName));
    }

    /**
     * The generated struct classes have one toUserType and one fromUserType, whose types follow
     * the record schema, so they are found by name.
     */
    private static Method findMethod(Class<?> owner, String methodName) {
        // getMethods() includes inherited public methods. Bridge methods are skipped so that a
        // same-named method with erased types is not picked. Among several non-bridge matches, the
        // first in getMethods() order is returned.
        for (Method method : owner.getMethods()) {
            if (method.getName().equals(methodName) && !method.isBridge()) {
                return method;
            }
        }
        // Thrown while bytecode is being written, so a struct class without the method fails
        // before any class is defined.
        throw new BlocException("No method " + methodName + " in " + owner.getName());
    }
}
