/*
 * Instruments a plain statement's execute(): before each IRETURN, the boolean result and the local
 * at statIdx go to TraceSQL.execute, and its boolean result is what the method returns.
 */
package valvadex.agent.asm.jdbc;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class StExecute extends StCommon {
	private static final String END_METHOD = "execute";
	private static final String END_SIGNATURE = "(ZLjava/lang/Object;)Z";

	public StExecute(int access, String desc, MethodVisitor mv, String owner, String name) {
		super(access, desc, mv);
	}

	// result=TraceSQL.execute(result, stat)
	public void visitInsn(int opcode) {
		if (opcode == IRETURN) {
			mv.visitVarInsn(Opcodes.ALOAD, statIdx);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACESQL, END_METHOD, END_SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}
}
