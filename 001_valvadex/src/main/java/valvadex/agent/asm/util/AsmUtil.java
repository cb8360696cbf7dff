package valvadex.agent.asm.util;

import java.util.Map;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

public class AsmUtil implements Opcodes {

	public static boolean isInterface(int access) {
		return (access & ACC_INTERFACE) != 0;
	}

	/**
	 * Constructors and static initializers.
	 */
	public static boolean isSpecial(String methodName) {
		return methodName.startsWith("<");
	}

	public static int getStringIdx(int access, String desc) {
		return getTypeIdx(access, desc, Type.getType(String.class));
	}

	/**
	 * Local slot of the first argument of type t, counting this and the two slots of long and
	 * double; -1 if no argument has that type.
	 */
	public static int getTypeIdx(int access, String desc, Type t) {
		Type[] args = Type.getArgumentTypes(desc);
		int slot = (access & ACC_STATIC) != 0 ? 0 : 1;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals(t))
				return slot;
			slot += args[i].getSize();
		}
		return -1;
	}

	public static void add(Map<String, HookingSet> map, String className, String methodName) {
		HookingSet mset = map.get(className);
		if (mset == null) {
			mset = new HookingSet(className);
			map.put(className, mset);
		}
		mset.add(methodName);
	}

	public static void push(MethodVisitor mv, int value) {
		if (value >= -1 && value <= 5)
			mv.visitInsn(ICONST_0 + value);
		else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE)
			mv.visitIntInsn(BIPUSH, value);
		else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE)
			mv.visitIntInsn(SIPUSH, value);
		else
			mv.visitLdcInsn(Integer.valueOf(value));
	}

	/**
	 * Turns the primitive value on top of the stack into its wrapper; references stay as they are.
	 */
	public static void box(MethodVisitor mv, Type t) {
		String owner;
		switch (t.getSort()) {
		case Type.BOOLEAN: owner = "java/lang/Boolean"; break;
		case Type.CHAR: owner = "java/lang/Character"; break;
		case Type.BYTE: owner = "java/lang/Byte"; break;
		case Type.SHORT: owner = "java/lang/Short"; break;
		case Type.INT: owner = "java/lang/Integer"; break;
		case Type.FLOAT: owner = "java/lang/Float"; break;
		case Type.LONG: owner = "java/lang/Long"; break;
		case Type.DOUBLE: owner = "java/lang/Double"; break;
		default: return;
		}
		mv.visitMethodInsn(INVOKESTATIC, owner, "valueOf", "(" + t.getDescriptor() + ")L" + owner + ";", false);
	}

	/**
	 * Pushes this, or null in a static method.
	 */
	public static void loadThis(MethodVisitor mv, boolean isStatic) {
		if (isStatic)
			mv.visitInsn(ACONST_NULL);
		else
			mv.visitVarInsn(ALOAD, 0);
	}

	/**
	 * Pushes a new Object[] holding every argument, primitives boxed.
	 */
	public static void loadArgArray(MethodVisitor mv, Type[] args, boolean isStatic) {
		push(mv, args.length);
		mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");
		int slot = isStatic ? 0 : 1;
		for (int i = 0; i < args.length; i++) {
			mv.visitInsn(DUP);
			push(mv, i);
			mv.visitVarInsn(args[i].getOpcode(ILOAD), slot);
			box(mv, args[i]);
			mv.visitInsn(AASTORE);
			slot += args[i].getSize();
		}
	}

	/**
	 * Called just before a return opcode: pushes a boxed copy of the value being returned, or
	 * null for a void return.
	 */
	public static void dupReturn(MethodVisitor mv, int opcode, Type returnType) {
		if (opcode == RETURN) {
			mv.visitInsn(ACONST_NULL);
		} else {
			mv.visitInsn(returnType.getSize() == 2 ? DUP2 : DUP);
			box(mv, returnType);
		}
	}
}
