/*
 * Reports a successful executeQuery by passing the returned ResultSet and the start object saved
 * by PsCommon to TraceSQL.executeQuery, and returns the ResultSet that call gives back.
 */
package valvadex.agent.asm.jdbc;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class PsExecuteQuery extends PsCommon {
	private static final String END_METHOD = "executeQuery";
	private static final String END_SIGNATURE = "(Ljava/sql/ResultSet;Ljava/lang/Object;)Ljava/sql/ResultSet;";

	public PsExecuteQuery(int access, String desc, MethodVisitor mv, String owner, String name) {
		super(access, desc, owner, mv);
	}

	public void visitInsn(int opcode) {
		if (opcode >= IRETURN && opcode <= RETURN) {
			// The stack becomes ResultSet then st, and the call leaves one ResultSet for the
			// return.
			mv.visitVarInsn(Opcodes.ALOAD, statIdx);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACESQL, END_METHOD, END_SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}
}
