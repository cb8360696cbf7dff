/*
 * Wraps a traced method with optional entry and exit calls to TraceMain, chosen by onStart and
 * onEnd. visitCode inserts the start call with an argument array. visitInsn rewrites each return:
 * a copy of the return value is kept in one shared local. That copy goes to traceHelperEnd just
 * before the original return runs, together with the class, method, descriptor and receiver that
 * loadPoint pushes.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * At entry TraceMain.traceHelperStart(class, method, desc, this, args); before each return
 * TraceMain.traceHelperEnd(class, method, desc, this, returnValue). A thrown exception skips the
 * end call. this is null in a static method.
 */
class TraceHelperExtMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACEMAIN = TraceMain.class.getName().replace('.', '/');
	private static final String START_SIGNATURE = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)V";
	private static final String END_SIGNATURE = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)V";

	private Type[] argTypes;
	private Type returnType;
	private boolean isStatic;
	private String className;
	private String methodName;
	private String methodDesc;
	private boolean onStart;
	private boolean onEnd;
	/**
	 * -1 until the first return needs it; after that every return reuses the same local, so the
	 * method gains at most one slot.
	 */
	private int retIdx = -1;

	public TraceHelperExtMV(int access, String desc, MethodVisitor mv, Type[] argTypes, boolean isStatic,
			String className, String methodName, String methodDesc) {
		// Short form that turns on both the start call and the end call.
		this(access, desc, mv, argTypes, isStatic, className, methodName, methodDesc, true, true);
	}

	public TraceHelperExtMV(int access, String desc, MethodVisitor mv, Type[] argTypes, boolean isStatic,
			String className, String methodName, String methodDesc, boolean onStart, boolean onEnd) {
		super(IASM.API, access, desc, mv);
		this.argTypes = argTypes;
		// Handed to dupReturn with each return opcode.
		this.returnType = Type.getReturnType(desc);
		this.isStatic = isStatic;
		this.className = className;
		this.methodName = methodName;
		this.methodDesc = methodDesc;
		this.onStart = onStart;
		this.onEnd = onEnd;
	}

	public void visitCode() {
		mv.visitCode();
		if (onStart) {
			loadPoint();
			AsmUtil.loadArgArray(mv, argTypes, isStatic);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "traceHelperStart", START_SIGNATURE, false);
		}
	}

	public void visitInsn(int opcode) {
		// IRETURN through RETURN are the six return opcodes; ATHROW lies outside the range, so a
		// thrown exception reaches no end call.
		if (onEnd && opcode >= IRETURN && opcode <= RETURN) {
			// The ASTORE that follows expects one reference on top after dupReturn, for every
			// return opcode including RETURN.
			AsmUtil.dupReturn(mv, opcode, returnType);
			if (retIdx < 0)
				retIdx = newLocal(Type.getType(Object.class));
			// The copy is parked in the local so that loadPoint's four values can be pushed first
			// and the copy loaded after them, matching the order of END_SIGNATURE.
			mv.visitVarInsn(ASTORE, retIdx);
			loadPoint();
			mv.visitVarInsn(ALOAD, retIdx);
			mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "traceHelperEnd", END_SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}

	private void loadPoint() {
		mv.visitLdcInsn(className);
		mv.visitLdcInsn(methodName);
		mv.visitLdcInsn(methodDesc);
		// The four leading arguments shared by START_SIGNATURE and END_SIGNATURE; loadThis covers
		// the static case.
		AsmUtil.loadThis(mv, isStatic);
	}
}
