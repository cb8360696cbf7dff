/*
 * Instruments a prepared statement's executeUpdate(): before each IRETURN, the int count and the
 * local at statIdx go to TraceSQL.executeUpdate, and its int result becomes the method's return
 * value.
 */
package valvadex.agent.asm.jdbc;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class PsExecuteUpdate extends PsCommon {
	private static final String END_METHOD = "executeUpdate";
	private static final String END_SIGNATURE = "(ILjava/lang/Object;)I";

	public PsExecuteUpdate(int access, String desc, MethodVisitor mv, String owner, String name) {
		super(access, desc, owner, mv);
	}

	// count=TraceSQL.executeUpdate(count, stat)
	public void visitInsn(int opcode) {
		if (opcode == IRETURN) {
			mv.visitVarInsn(Opcodes.ALOAD, statIdx);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACESQL, END_METHOD, END_SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}
}
