/*
 * Recovers the source parameter names of a class's methods by reading its class file with ASM and
 * collecting local variable table entries. extract() loads the bytes through the class's own
 * loader and drives visitMethod. visitMethod records the access flags in shared state and then
 * builds a per-method visitor, which maps parameter slots to positions and appends a MethodInfo at
 * visitEnd. getParameterNames looks entries up by name and descriptor, so extract() must run
 * first.
 */
package com.nhncorp.lucy.bloc.core.module.scan;

import com.nhncorp.lucy.bloc.core.BlocException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParameterNameExtractor extends ClassVisitor {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final Class<?> clazz;

    /**
     * Filled only by extract(), with one entry per visited non-constructor method, in class-file
     * order.
     */
    private final List<MethodInfo> methodInfos = new ArrayList<>();

    /**
     * Written by visitMethod just before the method visitor is built, because the visitor's
     * constructor reads it to decide whether slot 0 holds this.
     */
    private int currentMethodAccess;

    public ParameterNameExtractor(Class<?> clazz) {
        super(Opcodes.ASM9);
        this.clazz = clazz;
    }

    /**
     * Linear search that returns an empty array when no method matches, for example before
     * extract() or for a method declared in another class.
     */
    public String[] getParameterNames(String name, String descriptor) {
        for (MethodInfo names : methodInfos) {
            if (names.methodName.equals(name) && names.methodDescriptor.equals(descriptor)) {
                return names.parameterNames;
            }
        }
        return new String[0];
    }

    public List<MethodInfo> extract() throws BlocException {
        // A nested class com.a.B$C becomes com/a/B$C.class.
        String classFileName = clazz.getName().replace('.', '/') + ".class";
        InputStream classFile = clazz.getClassLoader().getResourceAsStream(classFileName);

        ClassReader reader;
        try {
            reader = new ClassReader(classFile);
        } catch (IOException e) {
            String message = "Fail to read .class file: " + classFile;
            logger.error(message, e);
            throw new BlocException(message, e);
        } finally {
            try {
                if (classFile != null) {
                    classFile.close();
                }
            } catch (IOException e) {
                throw new BlocException(e);
            }
        }
        // Flags 0 keeps debug attributes such as the local variable table, which
        // visitLocalVariable needs.
        reader.accept(this, 0);

        return methodInfos;
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        if ("<init>".equals(name)) {
            // Constructors get no visitor, so they never appear in methodInfos.
            return null;
        }

        currentMethodAccess = access;
        return new ResourceMethodVisitor(name, desc);
    }

    private class ResourceMethodVisitor extends MethodVisitor {

        private final String name;

        private final String descriptor;

        private final String[] parameters;

        /**
         * Key is the local variable slot and value is the parameter's position in the descriptor.
         */
        private Map<Integer, Integer> typeIndexOfParamters;

        public ResourceMethodVisitor(String name, String descriptor) {
            super(Opcodes.ASM9);
            this.name = name;
            this.descriptor = descriptor;

            // Entries stay null for parameters that the local variable table does not name.
            parameters = new String[Type.getArgumentTypes(descriptor).length];

            Type[] TypeOfParamters = Type.getArgumentTypes(descriptor);
            typeIndexOfParamters = new HashMap<>();

            // local variable slots start at 1 (0 is "this"), or at 0 for static methods; long and
            // double take two slots
            int typeIndex = (currentMethodAccess & Opcodes.ACC_STATIC) != 0 ? 0 : 1;
            // For an instance method with descriptor (JD)V the map becomes {1:0, 3:1}, because the
            // long fills slots 1 and 2.
            for (int i = 0; i < TypeOfParamters.length; i++) {
                Type type = TypeOfParamters[i];
                if (type.equals(Type.LONG_TYPE) || type.equals(Type.DOUBLE_TYPE)) {
                    typeIndexOfParamters.put(typeIndex, i);
                    typeIndex += 2;
                } else {
                    typeIndexOfParamters.put(typeIndex, i);
                    ++typeIndex;
                }
            }

        }

        @Override
        public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
            // Other locals of the method body use slots outside the map and are ignored.
            if (typeIndexOfParamters.containsKey(index)) {
                parameters[typeIndexOfParamters.get(index)] = name;
            }
        }

        @Override
        public void visitEnd() {
            // Runs once per method after all of its locals have been reported, so parameters is
            // complete here.
            methodInfos.add(new MethodInfo(name, descriptor, parameters));
        }

    }

    /**
     * Not static, so each instance is tied to the enclosing extractor.
     */
    public class MethodInfo {

        public final String methodName;

        public final String methodDescriptor;

        public final String[] parameterNames;

        public MethodInfo(String methodName, String methodDescriptor, String[] parameterNames) {
            this.methodName = methodName;
            this.methodDescriptor = methodDescriptor;
            this.parameterNames = parameterNames;
        }

    }

}
