package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * stat = start(...); try { body } finally { end(stat, [returnValue,] thrown) }
 * The subclass pushes the start call's result; the end method is a static void taking
 * (Object stat, Throwable) or, with withReturn, (Object stat, Object returnValue, Throwable).
 */
abstract class EndFinallyMV extends LocalVariablesSorter implements Opcodes {
	private String endOwner;
	private String endMethod;
	private boolean withReturn;
	private Type returnType;
	protected int statIdx;
	private Label startFinally = new Label();

	EndFinallyMV(int access, String desc, MethodVisitor mv, String endOwner, String endMethod, boolean withReturn) {
		super(IASM.API, access, desc, mv);
		this.endOwner = endOwner;
		this.endMethod = endMethod;
		this.withReturn = withReturn;
		this.returnType = Type.getReturnType(desc);
	}

	/**
	 * Leaves the start call's result on the stack.
	 */
	protected abstract void start();

	/**
	 * Runs after stat is stored and before the guarded range opens.
	 */
	protected void afterStart() {
	}

	public void visitCode() {
		mv.visitCode();
		start();
		statIdx = newLocal(Type.getType(Object.class));
		mv.visitVarInsn(ASTORE, statIdx);
		afterStart();
		mv.visitLabel(startFinally);
	}

	public void visitInsn(int opcode) {
		if (opcode >= IRETURN && opcode <= RETURN) {
			if (withReturn) {
				AsmUtil.dupReturn(mv, opcode, returnType);
				mv.visitVarInsn(ALOAD, statIdx);
				mv.visitInsn(SWAP);
			} else {
				mv.visitVarInsn(ALOAD, statIdx);
			}
			mv.visitInsn(ACONST_NULL);
			mv.visitMethodInsn(INVOKESTATIC, endOwner, endMethod, endDesc(), false);
		}
		mv.visitInsn(opcode);
	}

	public void visitMaxs(int maxStack, int maxLocals) {
		Label endFinally = new Label();
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		int errIdx = newLocal(Type.getType(Throwable.class));
		mv.visitVarInsn(ASTORE, errIdx);
		mv.visitVarInsn(ALOAD, statIdx);
		if (withReturn)
			mv.visitInsn(ACONST_NULL);
		mv.visitVarInsn(ALOAD, errIdx);
		mv.visitMethodInsn(INVOKESTATIC, endOwner, endMethod, endDesc(), false);
		mv.visitVarInsn(ALOAD, errIdx);
		mv.visitInsn(ATHROW);
		super.visitMaxs(maxStack, maxLocals);
	}

	private String endDesc() {
		return withReturn ? "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V"
				: "(Ljava/lang/Object;Ljava/lang/Throwable;)V";
	}
}
