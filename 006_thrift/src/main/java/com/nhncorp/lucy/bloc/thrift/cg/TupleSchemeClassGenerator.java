/*
 * Generates at runtime, with ASM, a TupleScheme subclass for one Thrift struct type, then defines
 * it in the given class loader and checks its bytecode. generate() creates the class writer that
 * every emit method shares, then emits the constructor, a typed read, a typed write and bridge
 * methods, in that order. The generated write records which fields are set in a BitSet, writes
 * that bit set, and then writes only the set fields' values, with no field ids or types. The
 * generated read mirrors this: it reads the bit set and calls the struct's setters only for fields
 * whose bit is on. writeElement and readElement recurse through list, map and struct values,
 * giving each nesting level its own local-variable slots.
 */
package com.nhncorp.lucy.bloc.thrift.cg;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.clazz.AsmType;
import com.nhncorp.lucy.bloc.core.clazz.BlocClassWriter;
import com.nhncorp.lucy.bloc.core.clazz.CodeGenUtils;
import com.nhncorp.lucy.bloc.core.clazz.DefiningClassLoader;
import com.nhncorp.lucy.bloc.thrift.ThriftMetaData;
import com.nhncorp.lucy.bloc.thrift.factory.ClassNaming;
import com.nhncorp.lucy.bloc.thrift.factory.StructField;
import com.nhncorp.lucy.bloc.thrift.factory.StructInfo;

import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Tuple scheme는 standard scheme과 다르게 필드 넘버 및 필드 타입 정보를 기록하지 않는다. 대신, bitset에 해당 struct field의 존재 정보를 기록한다. read인 경우 front의 struct 객체를
 * 우선 생성한 후(new), set 용 method를 통해 값을 할당한다(set).
 */
class TupleSchemeClassGenerator implements Opcodes {
	/**
	 * Type of the struct that the generated scheme reads and writes; it is the typed parameter of
	 * read and write and the owner of the isSet, get and set calls.
	 */
	private final Type structType;

	/**
	 * Type of the generated scheme class, named by naming.tupleSchemeClassInternalName().
	 */
	private final Type schemeType;

	private final ClassNaming.StructNaming naming;

	private final StructInfo structInfo;

	private final DefiningClassLoader classLoader;

	/**
	 * Shared writer, created by generate(); every private emit method writes into it, so they work
	 * only when called from generate().
	 */
	private ClassWriter cw;

	TupleSchemeClassGenerator(StructInfo structInfo, Type structType,
			ClassNaming.StructNaming naming, DefiningClassLoader classLoader) {
		this.structType = structType;
		this.schemeType = Type.getObjectType(naming
				.tupleSchemeClassInternalName());
		this.naming = naming;
		this.structInfo = structInfo;
		this.classLoader = classLoader;
	}

	void generate() throws BlocException {
		// COMPUTE_FRAMES lets ASM derive stack map frames, and with them max stack and locals.
		// That is why most methods below pass visitMaxs(0, 0), and why one slot can hold values of
		// different types.
		cw = new BlocClassWriter(ClassWriter.COMPUTE_FRAMES, classLoader);

		// Declares a Java 7 class extending TupleScheme, with a generic signature that binds its
		// type parameter to the struct type.
		cw.visit(V1_7, ACC_SUPER, schemeType.getInternalName(),
				"Lorg/apache/thrift/scheme/TupleScheme<" + structType.getDescriptor() + ">;",
				"org/apache/thrift/scheme/TupleScheme", null);

		// Records the scheme as a private static nested class of the struct; the Map$Entry entry
		// matches the Map.Entry references that writeElement emits for map fields.
		cw.visitInnerClass(schemeType.getInternalName(), structType
				.getInternalName(), naming.tupleSchemeClass(),
				ACC_PRIVATE + ACC_STATIC);
		cw.visitInnerClass("java/util/Map$Entry", "java/util/Map", "Entry",
				ACC_PUBLIC + ACC_STATIC + ACC_INTERFACE + ACC_ABSTRACT);

		constructor();
		methodRead();
		methodWrite();
		syntheticMethods();

		cw.visitEnd();
		byte[] bytes = cw.toByteArray();
		// The class is defined in the loader before verifyByteCode checks its bytes.
		classLoader.defineClass(schemeType.getClassName(), bytes);
		CodeGenUtils.verifyByteCode(bytes, classLoader);
	}

	/**
	 * Emits two bridge methods that take a generic TBase, cast it to the struct type and forward
	 * to the typed read or write, so calls through TupleScheme's erased signatures reach the
	 * generated code. Passing any other TBase throws ClassCastException at the cast.
	 */
	private void syntheticMethods() {
		MethodVisitor mv;
		Label l0;
		mv = cw
				.visitMethod(
						ACC_PUBLIC + ACC_BRIDGE + ACC_SYNTHETIC,
						"read",
						"(Lorg/apache/thrift/protocol/TProtocol;Lorg/apache/thrift/TBase;)V",
						null, new String[] { "org/apache/thrift/TException" });
		mv.visitCode();
		l0 = new Label();
		mv.visitLabel(l0);
		mv.visitVarInsn(ALOAD, 0);
		mv.visitVarInsn(ALOAD, 1);
		mv.visitVarInsn(ALOAD, 2);
		mv.visitTypeInsn(CHECKCAST, structType.getInternalName());
		mv.visitMethodInsn(INVOKEVIRTUAL, schemeType.getInternalName(), "read",
				Type.getMethodDescriptor(Type.VOID_TYPE, AsmType
						.of(TProtocol.class), structType));
		mv.visitInsn(RETURN);
		mv.visitMaxs(3, 3);
		mv.visitEnd();

		mv = cw.visitMethod(ACC_PUBLIC + ACC_BRIDGE + ACC_SYNTHETIC, "write",
				"(Lorg/apache/thrift/protocol/TProtocol;Lorg/apache/thrift/TBase;)V",
				null, new String[] { "org/apache/thrift/TException" });
		mv.visitCode();
		l0 = new Label();
		mv.visitLabel(l0);
		mv.visitVarInsn(ALOAD, 0);
		mv.visitVarInsn(ALOAD, 1);
		mv.visitVarInsn(ALOAD, 2);
		mv.visitTypeInsn(CHECKCAST, structType.getInternalName());
		mv.visitMethodInsn(INVOKEVIRTUAL, schemeType.getInternalName(),
				"write", Type.getMethodDescriptor(Type.VOID_TYPE, AsmType
						.of(TProtocol.class), structType));
		mv.visitInsn(RETURN);
		mv.visitMaxs(3, 3);
		mv.visitEnd();

		// A synthetic constructor whose one parameter, of the scheme type itself, is never read;
		// it only calls the private no-arg constructor.
		mv = cw.visitMethod(ACC_SYNTHETIC, "<init>", Type.getMethodDescriptor(
				Type.VOID_TYPE, schemeType), null, null);
		mv.visitCode();
		l0 = new Label();
		mv.visitLabel(l0);
		mv.visitVarInsn(ALOAD, 0);
		mv.visitMethodInsn(INVOKESPECIAL, schemeType.getInternalName(),
				"<init>", "()V");
		mv.visitInsn(RETURN);
		mv.visitMaxs(1, 2);
		mv.visitEnd();
	}

	/**
	 * Emits write(TProtocol, struct). Locals: 1 is the protocol, 2 the struct, 3 the protocol cast
	 * to TTupleProtocol, 4 first the BitSet and later each field value, and 5 onward scratch space
	 * for writeElement. The cast throws ClassCastException for a protocol that is not a
	 * TTupleProtocol.
	 */
	private void methodWrite() {
		MethodVisitor mv;
		Label l0;
		Label l;
		Label nextLabel;
		int index;
		Label l3;
		Label l5;
		mv = cw.visitMethod(ACC_PUBLIC, "write", Type.getMethodDescriptor(
				Type.VOID_TYPE, AsmType.of(TProtocol.class), structType), null,
				new String[] { "org/apache/thrift/TException" });
		mv.visitCode();
		l0 = new Label();
		mv.visitLabel(l0);
		mv.visitVarInsn(ALOAD, 1);
		mv.visitTypeInsn(CHECKCAST, "org/apache/thrift/protocol/TTupleProtocol");
		mv.visitVarInsn(ASTORE, 3);
		l = new Label();
		mv.visitLabel(l);
		mv.visitTypeInsn(NEW, "java/util/BitSet");
		mv.visitInsn(DUP);
		mv.visitMethodInsn(INVOKESPECIAL, "java/util/BitSet", "<init>", "()V");
		mv.visitVarInsn(ASTORE, 4);
		nextLabel = new Label();
		index = 0;
		// Bit i stands for the i-th field of getFields(), and read walks the same list in the same
		// order, so both sides agree on the mapping. Example: for fields a, b, c with only a and c
		// set, bits 0 and 2 are on. Each IFEQ jumps to nextLabel, which is placed at the top of
		// the next iteration or after the loop.
		for (StructField field : structInfo.getFields()) {
			mv.visitLabel(nextLabel);
			nextLabel = new Label();
			mv.visitVarInsn(ALOAD, 2);
			mv
					.visitMethodInsn(INVOKEVIRTUAL, structType
							.getInternalName(), "isSet"
							+ field.getNameForMethodNameGeneration(), "()Z");
			mv.visitJumpInsn(IFEQ, nextLabel);
			l3 = new Label();
			mv.visitLabel(l3);
			mv.visitVarInsn(ALOAD, 4);
			// index is incremented during generation, once per field, so each field's bit number
			// is a fixed constant in the bytecode.
			CodeGenUtils.pushIntConstant(mv, index++);
			mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/BitSet", "set", "(I)V");
		}
		mv.visitLabel(nextLabel);
		mv.visitVarInsn(ALOAD, 3);
		mv.visitVarInsn(ALOAD, 4);
		// The same field count is given to readBitSet in read, so writer and reader use one bit
		// set width.
		CodeGenUtils.pushIntConstant(mv, structInfo.getFieldCount());
		mv
				.visitMethodInsn(INVOKEVIRTUAL,
						"org/apache/thrift/protocol/TTupleProtocol",
						"writeBitSet", "(Ljava/util/BitSet;I)V");

		nextLabel = new Label();
		// The second pass writes values in the same field order, only for fields whose isSet
		// returns true; they follow the bit set with no field id or type markers.
		for (StructField field : structInfo.getFields()) {
			mv.visitLabel(nextLabel);
			nextLabel = new Label();
			mv.visitVarInsn(ALOAD, 2);
			mv
					.visitMethodInsn(INVOKEVIRTUAL, structType
							.getInternalName(), "isSet"
							+ field.getNameForMethodNameGeneration(), "()Z");
			mv.visitJumpInsn(IFEQ, nextLabel);
			l3 = new Label();
			mv.visitLabel(l3);
			mv.visitVarInsn(ALOAD, 2);
			mv
					.visitMethodInsn(INVOKEVIRTUAL, structType
							.getInternalName(), "get"
							+ field.getNameForMethodNameGeneration(),
							Type.getMethodDescriptor(field.getMetadata()
									.getJavaType()));
			// Primitive getter results are boxed so every value reaches writeElement as a
			// reference; its default case unboxes again before the protocol call.
			if (field.getMetadata().getJavaClass().isPrimitive()) {
				CodeGenUtils.box(mv, field.getMetadata().getJavaClass());
			}
			// Slot 4 is reused for the value because the BitSet is not needed after writeBitSet;
			// writeElement may use slots from 5 up.
			int valueAt = 4;
			int stackFrom = 5;
			mv.visitVarInsn(ASTORE, valueAt);
			writeElement(mv, field.getMetadata(), valueAt, stackFrom);
		}
		mv.visitLabel(nextLabel);
		mv.visitInsn(RETURN);

		l5 = new Label();
		mv.visitLabel(l5);
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}

	/**
	 * Emits code that writes the reference held in local slot valueAt to the TTupleProtocol in
	 * slot 3, recursing for collection elements. Temporary slots come from a
	 * LocalVariableIndexManager starting at stackFrom. Each nested call gets a starting slot past
	 * the ones this level took, so an inner loop does not overwrite an outer iterator.
	 */
	private void writeElement(MethodVisitor mv, ThriftMetaData metaData,
			int valueAt, int stackFrom) {
		LocalVariableIndexManager variableIndex = new LocalVariableIndexManager(
				stackFrom);
		int tTupleProtocolAt = 3;
		switch (metaData.getType()) {
		case LIST: {
			ThriftMetaData elementMetaData = ((ThriftMetaData.ThriftListMetaData) metaData)
					.getElementMetaData();
			// A list is written as its size as an i32, then each element in iteration order; an
			// empty list writes only the size 0.
			mv.visitVarInsn(ALOAD, tTupleProtocolAt);
			mv.visitVarInsn(ALOAD, valueAt);
			mv.visitMethodInsn(INVOKEINTERFACE, "java/util/List", "size",
					"()I");
			mv.visitMethodInsn(INVOKEVIRTUAL,
					"org/apache/thrift/protocol/TTupleProtocol", "writeI32",
					"(I)V");
			int iteratorAt = variableIndex.nextSingle();
			int elementValueAt = variableIndex.nextSingle();

			Label iteratorStart = new Label();
			Label iteratorCheck = new Label();
			Label loopBody = new Label();

			mv.visitLabel(iteratorStart);
			mv.visitVarInsn(ALOAD, valueAt);
			mv.visitMethodInsn(INVOKEINTERFACE, "java/util/List", "iterator",
					"()Ljava/util/Iterator;");
			mv.visitVarInsn(ASTORE, iteratorAt);
			// Jumping to the hasNext check first makes this a while loop, so the body never runs
			// for an empty list.
			mv.visitJumpInsn(GOTO, iteratorCheck);
			mv.visitLabel(loopBody);
			mv.visitVarInsn(ALOAD, iteratorAt);
			mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Iterator", "next",
					"()Ljava/lang/Object;");
			// Elements come out of the iterator as Object and are cast to the element's object
			// type (boxed for primitives) before the recursive call; an element of another type
			// throws ClassCastException.
			mv.visitTypeInsn(CHECKCAST, elementMetaData.getJavaObjectType()
					.getInternalName());
			mv.visitVarInsn(ASTORE, elementValueAt);

			writeElement(mv, elementMetaData, elementValueAt, variableIndex
					.nextSingle());

			mv.visitLabel(iteratorCheck);
			mv.visitVarInsn(ALOAD, iteratorAt);
			mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Iterator", "hasNext",
					"()Z");
			mv.visitJumpInsn(IFNE, loopBody);

		}
			break;
		case MAP: {
			ThriftMetaData keyMetaData = ((ThriftMetaData.ThriftMapMetaData) metaData)
					.getKeyMetaData();
			ThriftMetaData valueMetaData = ((ThriftMetaData.ThriftMapMetaData) metaData)
					.getValueMetaData();

			// A map is written as its entry count as an i32, then key and value for each entry in
			// turn, in the map's own iteration order.
			mv.visitVarInsn(ALOAD, tTupleProtocolAt);
			mv.visitVarInsn(ALOAD, valueAt);
			mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map", "size", "()I");
			mv.visitMethodInsn(INVOKEVIRTUAL,
					"org/apache/thrift/protocol/TTupleProtocol", "writeI32",
					"(I)V");

			int iteratorAt = variableIndex.nextSingle();
			int entryAt = variableIndex.nextSingle();
			int entryKeyAt = variableIndex.nextSingle();
			int entryValueAt = variableIndex.nextSingle();
			// The key and value writes both start from nextVarIndexFrom: the key's temporaries are
			// finished before the value is written, so the value's code may reuse them.
			int nextVarIndexFrom = variableIndex.nextSingle();

			Label iteratorStart = new Label();
			Label iteratorCheck = new Label();
			Label loopBody = new Label();

			mv.visitLabel(iteratorStart);
			mv.visitVarInsn(ALOAD, valueAt);
			mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map", "entrySet",
					"()Ljava/util/Set;");
			mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Set", "iterator",
					"()Ljava/util/Iterator;");
			mv.visitVarInsn(ASTORE, iteratorAt);
			mv.visitJumpInsn(GOTO, iteratorCheck);
			mv.visitLabel(loopBody);
			mv.visitVarInsn(ALOAD, iteratorAt);
			mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Iterator", "next",
					"()Ljava/lang/Object;");
			mv.visitTypeInsn(CHECKCAST, "java/util/Map$Entry");
			mv.visitVarInsn(ASTORE, entryAt);
			mv.visitVarInsn(ALOAD, entryAt);
			mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map$Entry", "getKey",
					"()Ljava/lang/Object;");
			mv.visitTypeInsn(CHECKCAST, keyMetaData.getJavaObjectType()
					.getInternalName());
			mv.visitVarInsn(ASTORE, entryKeyAt);

			writeElement(mv, keyMetaData, entryKeyAt, nextVarIndexFrom);

			mv.visitVarInsn(ALOAD, entryAt);
			mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map$Entry",
					"getValue", "()Ljava/lang/Object;");
			mv.visitTypeInsn(CHECKCAST, valueMetaData.getJavaObjectType()
					.getInternalName());
			mv.visitVarInsn(ASTORE, entryValueAt);

			writeElement(mv, valueMetaData, entryValueAt, nextVarIndexFrom);

			mv.visitLabel(iteratorCheck);
			mv.visitVarInsn(ALOAD, iteratorAt);
			mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Iterator", "hasNext",
					"()Z");

			mv.visitJumpInsn(IFNE, loopBody);
		}
			break;
		case STRUCT:
			// A nested struct writes itself through its own write(TProtocol) method, given the
			// tuple protocol.
			mv.visitVarInsn(ALOAD, valueAt);
			mv.visitVarInsn(ALOAD, tTupleProtocolAt);

			mv.visitMethodInsn(INVOKEVIRTUAL, metaData.getJavaType()
					.getInternalName(), "write",
					"(Lorg/apache/thrift/protocol/TProtocol;)V");
			break;
		default:
			// For base types the boxed value is unboxed when the Java type is primitive, then
			// passed to the metadata's protocol write method, whose descriptor takes that Java
			// type; for an int field the descriptor is (I)V.
			mv.visitVarInsn(ALOAD, tTupleProtocolAt);
			mv.visitVarInsn(ALOAD, valueAt);

			if (metaData.getJavaClass().isPrimitive()) {
				CodeGenUtils.unbox(mv, metaData.getJavaObjectClass());
			}

			mv.visitMethodInsn(INVOKEVIRTUAL,
					"org/apache/thrift/protocol/TProtocol", metaData
							.gettProtocolWriteMethod(), Type.getMethodDescriptor(
							Type.VOID_TYPE, metaData.getJavaType()));
			break;
		}
	}
	/**
	 * Emits read(TProtocol, struct), which fills the struct passed in. Locals: 1 protocol, 2
	 * struct, 3 the TTupleProtocol cast, 4 the BitSet, 5 each field's read value, and slots above
	 * that for readElement temporaries.
	 */
	private void methodRead() {
		MethodVisitor mv;
		Label l0;

		int tProtocolAt = 1;
		int structAt = 2;

		int tTupleProtocolAt = 3;
		int bitSetAt = 4;

		mv = cw.visitMethod(ACC_PUBLIC, "read", Type.getMethodDescriptor(
				Type.VOID_TYPE, AsmType.of(TProtocol.class), structType), null,
				new String[] { "org/apache/thrift/TException" });
		mv.visitCode();

		Label l3;
		Label l6;

		l0 = new Label();
		mv.visitLabel(l0);
		mv.visitVarInsn(ALOAD, tProtocolAt);
		mv.visitTypeInsn(CHECKCAST, "org/apache/thrift/protocol/TTupleProtocol");
		mv.visitVarInsn(ASTORE, tTupleProtocolAt);

		l3 = new Label();
		mv.visitLabel(l3);
		mv.visitVarInsn(ALOAD, tTupleProtocolAt);
		// Reads a bit set of exactly fieldCount bits, the width the generated write uses.
		CodeGenUtils.pushIntConstant(mv, structInfo.getFieldCount());
		mv
				.visitMethodInsn(INVOKEVIRTUAL,
						"org/apache/thrift/protocol/TTupleProtocol",
						"readBitSet", "(I)Ljava/util/BitSet;");
		mv.visitVarInsn(ASTORE, bitSetAt);

		Label nextLabel = new Label();
		int index = 0;
		// Walks fields in getFields() order, the order in which write assigned bits, so bit i
		// names the i-th field. A clear bit jumps to nextLabel, so that field's setter is not
		// called and its current value in the struct is left as it is.
		for (StructField field : structInfo.getFields()) {
			ThriftMetaData metadata = field.getMetadata();

			mv.visitLabel(nextLabel);
			nextLabel = new Label();
			mv.visitVarInsn(ALOAD, bitSetAt);

			CodeGenUtils.pushIntConstant(mv, index++);
			mv.visitMethodInsn(INVOKEVIRTUAL, "java/util/BitSet", "get", "(I)Z");
			mv.visitJumpInsn(IFEQ, nextLabel);

			int resultAt = 5;
			// Temporaries start past the result slot, offset by the slot size the metadata
			// reports.
			int nextVarIndexFrom = resultAt + metadata.getMemorySlotSize();
			readElement(mv, field.getMetadata(), resultAt, nextVarIndexFrom);

			l6 = new Label();
			mv.visitLabel(l6);
			mv.visitVarInsn(ALOAD, structAt);
			mv.visitVarInsn(ALOAD, resultAt);
			// readElement leaves a boxed value for primitive fields, so it is unboxed to match the
			// setter's primitive parameter.
			if (metadata.getJavaClass().isPrimitive()) {
				CodeGenUtils.unbox(mv, metadata.getJavaObjectClass());
			}

			mv.visitMethodInsn(INVOKEVIRTUAL, structType.getInternalName(),
					"set" + field.getNameForMethodNameGeneration(), Type
							.getMethodDescriptor(Type.VOID_TYPE, metadata
									.getJavaType()));

		}
		mv.visitLabel(nextLabel);
		// end of for loop
		mv.visitInsn(RETURN);

		l6 = new Label();
		mv.visitLabel(l6);
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}

	/**
	 * Emits code that reads one value of the given metadata from the TTupleProtocol in slot 3 and
	 * stores it, as a reference, in slot resultAt. As in writeElement, temporaries come from
	 * stackFrom onward, and nested calls start past this level's slots so inner loop counters do
	 * not overwrite outer ones.
	 */
	private void readElement(MethodVisitor mv, ThriftMetaData metaData,
			int resultAt, int stackFrom) {
		LocalVariableIndexManager varIndex = new LocalVariableIndexManager(
				stackFrom);
		int tTupleProtocolAt = 3;
		switch (metaData.getType()) {
		case LIST: {
			// [LIST args]
			ThriftMetaData elementMetadata = ((ThriftMetaData.ThriftListMetaData) metaData)
					.getElementMetaData();

			int sizeAt = varIndex.nextSingle();
			int indexVarAt = varIndex.nextSingle();
			int elementAt = varIndex.nextSingle();
			int readElementStackFrom = varIndex.nextSingle();

			mv.visitVarInsn(ALOAD, tTupleProtocolAt);
			mv.visitMethodInsn(INVOKEVIRTUAL,
					"org/apache/thrift/protocol/TTupleProtocol", "readI32",
					"()I");
			// The size comes first, as writeElement wrote it; checkSize throws before any list is
			// built if the size is negative.
			mv.visitVarInsn(ISTORE, sizeAt);
			checkSize(mv, sizeAt);
			mv.visitTypeInsn(NEW, "java/util/ArrayList");
			mv.visitInsn(DUP);
			mv.visitMethodInsn(INVOKESPECIAL, "java/util/ArrayList", "<init>",
					"()V");
			mv.visitVarInsn(ASTORE, resultAt);

			Label loopInit = new Label();
			Label loopCheck = new Label();
			Label loopBody = new Label();

			// for loop 시작
			mv.visitInsn(ICONST_0);
			mv.visitVarInsn(ISTORE, indexVarAt);
			mv.visitLabel(loopInit);
			// Jumping straight to the index check means a size of 0 yields an empty list with no
			// element read, because 0 < 0 fails at once. For size 3 the body runs with index 0, 1
			// and 2.
			mv.visitJumpInsn(GOTO, loopCheck);
			mv.visitLabel(loopBody);
			// 요소 읽기 body 시작
			readElement(mv, elementMetadata, elementAt, readElementStackFrom);
			Label indexIinc = new Label();
			mv.visitLabel(indexIinc);

			mv.visitVarInsn(ALOAD, resultAt);
			mv.visitVarInsn(ALOAD, elementAt);
			mv.visitMethodInsn(INVOKEINTERFACE, "java/util/List", "add",
					"(Ljava/lang/Object;)Z");
			// add returns a boolean, which is popped so the stack is empty again at the loop edge.
			mv.visitInsn(POP);
			loopInit = new Label();
			mv.visitLabel(loopInit);
			// iinc index
			mv.visitIincInsn(indexVarAt, 1);
			// end of for loop
			mv.visitLabel(loopCheck);
			mv.visitVarInsn(ILOAD, indexVarAt);
			mv.visitVarInsn(ILOAD, sizeAt);
			mv.visitJumpInsn(IF_ICMPLT, loopBody);
		}
			break;
		case MAP: {
			ThriftMetaData keyMetadata = ((ThriftMetaData.ThriftMapMetaData) metaData)
					.getKeyMetaData();
			ThriftMetaData valueMetadata = ((ThriftMetaData.ThriftMapMetaData) metaData)
					.getValueMetaData();

			int sizeAt = varIndex.nextSingle();
			int indexVarAt = varIndex.nextSingle();
			int keyAt = varIndex.nextSingle();
			int valueAt = varIndex.nextSingle();
			// The key and value reads share nextVarIndexFrom because the key is fully read into
			// keyAt before the value read begins.
			int nextVarIndexFrom = varIndex.nextSingle();

			mv.visitVarInsn(ALOAD, tTupleProtocolAt);
			mv.visitMethodInsn(INVOKEVIRTUAL,
					"org/apache/thrift/protocol/TTupleProtocol", "readI32",
					"()I");
			mv.visitVarInsn(ISTORE, sizeAt);
			checkSize(mv, sizeAt);
			mv.visitTypeInsn(NEW, "java/util/HashMap");
			mv.visitInsn(DUP);
			mv.visitMethodInsn(INVOKESPECIAL, "java/util/HashMap",
					"<init>", "()V");
			mv.visitVarInsn(ASTORE, resultAt);

			Label loopInit = new Label();
			Label loopCheck = new Label();
			Label loopBody = new Label();

			mv.visitInsn(ICONST_0);
			mv.visitVarInsn(ISTORE, indexVarAt);
			mv.visitLabel(loopInit);
			mv.visitJumpInsn(GOTO, loopCheck);
			mv.visitLabel(loopBody);
			// 요소 읽기 body 시작
			readElement(mv, keyMetadata, keyAt, nextVarIndexFrom);
			// Reads key then value for each entry, matching the write order. Entries go into a
			// HashMap, so a repeated key overwrites the earlier value and the map may end up
			// smaller than size.
			readElement(mv, valueMetadata, valueAt, nextVarIndexFrom);
			Label indexIinc = new Label();
			mv.visitLabel(indexIinc);

			mv.visitVarInsn(ALOAD, resultAt);
			mv.visitVarInsn(ALOAD, keyAt);
			mv.visitVarInsn(ALOAD, valueAt);

			mv.visitMethodInsn(INVOKEINTERFACE, "java/util/Map", "put",
					"(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
			mv.visitInsn(POP);

			loopInit = new Label();
			mv.visitLabel(loopInit);
			mv.visitIincInsn(indexVarAt, 1);
			mv.visitLabel(loopCheck);
			mv.visitVarInsn(ILOAD, indexVarAt);
			mv.visitVarInsn(ILOAD, sizeAt);
			mv.visitJumpInsn(IF_ICMPLT, loopBody);
		}
			break;
		case STRUCT: {
			// A nested struct is built with its no-arg constructor and then reads itself from the
			// tuple protocol.
			mv.visitTypeInsn(NEW, metaData.getJavaType().getInternalName());
			mv.visitInsn(DUP);
			mv.visitMethodInsn(INVOKESPECIAL, metaData.getJavaType()
					.getInternalName(), "<init>", "()V");
			mv.visitVarInsn(ASTORE, resultAt);
			
			mv.visitVarInsn(ALOAD, resultAt);
			mv.visitVarInsn(ALOAD, tTupleProtocolAt);
			mv.visitMethodInsn(INVOKEVIRTUAL, metaData.getJavaType()
					.getInternalName(), "read",
					"(Lorg/apache/thrift/protocol/TProtocol;)V");
		}
			break;
		default:
			// Base types call the metadata's TTupleProtocol read method, whose return type is the
			// field's Java type; primitives are then boxed so resultAt always holds a reference.
			mv.visitVarInsn(ALOAD, tTupleProtocolAt);
			mv.visitMethodInsn(INVOKEVIRTUAL,
					"org/apache/thrift/protocol/TTupleProtocol", metaData
							.gettProtocolReadMethod(), Type.getMethodDescriptor(
							metaData.getJavaType()));
			if (metaData.getJavaClass().isPrimitive()) {
				CodeGenUtils.box(mv, metaData.getJavaClass());
			}
			mv.visitVarInsn(ASTORE, resultAt);
			break;
		}
	}

	/**
	 * Emits a guard that throws TProtocolException with code NEGATIVE_SIZE and the message
	 * "Negative length" when the int in slot sizeAt is below zero; zero and positive sizes fall
	 * through.
	 */
	private void checkSize(MethodVisitor mv, int sizeAt) {
		Label sizeOk = new Label();
		mv.visitVarInsn(ILOAD, sizeAt);
		mv.visitJumpInsn(IFGE, sizeOk);
		mv.visitTypeInsn(NEW, "org/apache/thrift/protocol/TProtocolException");
		mv.visitInsn(DUP);
		CodeGenUtils.pushIntConstant(mv, TProtocolException.NEGATIVE_SIZE);
		mv.visitLdcInsn("Negative length");
		mv.visitMethodInsn(INVOKESPECIAL,
				"org/apache/thrift/protocol/TProtocolException", "<init>",
				"(ILjava/lang/String;)V");
		mv.visitInsn(ATHROW);
		mv.visitLabel(sizeOk);
	}

	/**
	 * Private no-arg constructor that only runs TupleScheme's constructor; the local variable
	 * entry names slot 0 as this.
	 */
	private void constructor() {
		MethodVisitor mv;
		Label l0;
		Label l1;

		mv = cw.visitMethod(ACC_PRIVATE, "<init>", "()V", null, null);
		mv.visitCode();

		l0 = new Label();
		mv.visitLabel(l0);
		mv.visitVarInsn(ALOAD, 0);
		mv.visitMethodInsn(INVOKESPECIAL, "org/apache/thrift/scheme/TupleScheme", "<init>",
				"()V");
		mv.visitInsn(RETURN);
		l1 = new Label();
		mv.visitLabel(l1);
		mv.visitLocalVariable("this", schemeType.getDescriptor(), null, l0, l1, 0);
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}
}
