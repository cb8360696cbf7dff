/*
 * Wraps a method body for SQL tracing: visitCode emits a call to TraceSQL.start with this and the
 * first argument and keeps its result in a new local at statIdx, and visitMaxs, which ASM calls
 * after the body, appends a catch-any handler over the body that passes the throwable to
 * TraceSQL.end and rethrows it. Normal returns get nothing here; subclasses act at return
 * instructions.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.agent.trace.TraceSQL;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

public class StCommon extends LocalVariablesSorter implements Opcodes {
	protected static final String TRACESQL = TraceSQL.class.getName().replace('.', '/');
	
	protected static final String START_METHOD = "start";
	protected static final String START_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;";
	protected static final String END_METHOD = "end";
	protected static final String END_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";

	public StCommon(int access, String desc, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
	}

	protected Label startFinally = new Label();
	protected int statIdx;

	/**
	 * <pre>
	 * Object stat=TraceSQL.start(this,query);
	 * try{
	 * }finally{
	 * 	TraceSQL.end(stat,e);
	 * }
	 * </pre>
	 */
	public void visitCode() {
		// Slot 1 must hold a reference for start's String parameter, so only instance methods with
		// such a first parameter fit.
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitVarInsn(Opcodes.ALOAD, 1);
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACESQL, START_METHOD, START_SIGNATURE, false);
		statIdx = newLocal(Type.getType(Object.class));
		mv.visitVarInsn(Opcodes.ASTORE, statIdx);
		mv.visitLabel(startFinally);
		mv.visitCode();

	}

	public void visitMaxs(int maxStack, int maxLocals) {

		Label endFinally = new Label();
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		mv.visitLabel(endFinally);
		// DUP keeps one copy of the thrown object for ATHROW after the other is stored and passed
		// to end.
		mv.visitInsn(Opcodes.DUP);
		int errIdx = newLocal(Type.getType(Throwable.class));
		mv.visitVarInsn(Opcodes.ASTORE, errIdx);
		mv.visitVarInsn(Opcodes.ALOAD, statIdx);
		mv.visitVarInsn(Opcodes.ALOAD, errIdx);
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACESQL, END_METHOD, END_SIGNATURE, false);
		mv.visitInsn(Opcodes.ATHROW);

		mv.visitMaxs(maxStack + 8, maxLocals + 2);
	}

}
