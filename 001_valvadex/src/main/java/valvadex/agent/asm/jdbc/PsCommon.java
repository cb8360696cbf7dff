/*
 * Surrounds a JDBC execute method body with tracing: at entry it calls TraceSQL.start and keeps
 * the returned object in a new local, and it adds a catch-all handler that reports any thrown
 * exception through TraceSQL.end and rethrows it. Subclasses such as PsExecuteQuery read statIdx
 * to report the normal return path.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.agent.boot.AgentBoot;
import valvadex.agent.trace.TraceSQL;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

public class PsCommon extends LocalVariablesSorter implements Opcodes {
	private String owner;

	public PsCommon(int access, String desc, String owner, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
		this.owner = owner;
	}

	protected Label startFinally = new Label();
	protected int statIdx;

	protected static final String TRACESQL = TraceSQL.class.getName().replace('.', '/');
	protected static final String START_METHOD = "start";
	protected static final String START_SIGNATURE = "(Ljava/lang/Object;)Ljava/lang/Object;";
	protected static final String START_SIGNATURE4Pre = "(Ljava/lang/Object;Lvalvadex/agent/trace/SqlParameter;)Ljava/lang/Object;";

	protected static final String END_ERROR = "end";
	protected static final String END_SIGNATURE_ERROR = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";

	public void visitCode() {
		// Object st = TraceSQL.start(this)
		mv.visitVarInsn(ALOAD, 0);
		// In pre-main mode the owner's __wtap__ SqlParameter field is passed as a second argument,
		// so the owner class must declare that field.
		if (AgentBoot.pre_main) {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitFieldInsn(GETFIELD, owner, "__wtap__", "Lvalvadex/agent/trace/SqlParameter;");
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, START_METHOD, START_SIGNATURE4Pre, false);
		} else {
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, START_METHOD, START_SIGNATURE, false);
		}
		// statIdx is valid only after visitCode has run; subclasses read it later when return
		// instructions are visited.
		statIdx = newLocal(Type.getType(Object.class));
		mv.visitVarInsn(ASTORE, statIdx);

		// try{
		mv.visitLabel(startFinally);
		mv.visitCode();
	}

	public void visitMaxs(int maxStack, int maxLocals) {

		// visitMaxs comes after the whole original body, so endFinally lands past it and the
		// handler range covers every instruction from startFinally on.
		Label endFinally = new Label();
		// finally
		mv.visitTryCatchBlock(startFinally, endFinally, endFinally, null);
		{
			// } finally{
			mv.visitLabel(endFinally);// err
			// TraceSQL.end(st, err)
			mv.visitInsn(Opcodes.DUP);
			// The exception was duplicated so one copy goes to the end call through this local
			// while the other stays on the stack for ATHROW.
			int errIdx = newLocal(Type.getType(Throwable.class));
			mv.visitVarInsn(Opcodes.ASTORE, errIdx);

			mv.visitVarInsn(ALOAD, statIdx);
			mv.visitVarInsn(ALOAD, errIdx);
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, END_ERROR, END_SIGNATURE_ERROR, false);

			// rethrow
			mv.visitInsn(ATHROW);
		}
		// Two locals were added, st and err, and the stack gets a fixed margin of 8 for the
		// injected calls.
		mv.visitMaxs(maxStack + 8, maxLocals + 2);
	}

}
