/*
 * Instruments a plain statement's executeBatch(): before each ARETURN, the int[] of update counts
 * and the local at statIdx go to TraceSQL.executeBatch, and its array is what the method returns.
 */
package valvadex.agent.asm.jdbc;

import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class StExecuteBatch extends StCommon {
	private static final String END_METHOD = "executeBatch";
	private static final String END_SIGNATURE = "([ILjava/lang/Object;)[I";

	public StExecuteBatch(int access, String desc, MethodVisitor mv, String owner, String name) {
		super(access, desc, mv);
	}

	// counts=TraceSQL.executeBatch(counts, stat)
	public void visitInsn(int opcode) {
		if (opcode == ARETURN) {
			mv.visitVarInsn(Opcodes.ALOAD, statIdx);
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACESQL, END_METHOD, END_SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}
}
