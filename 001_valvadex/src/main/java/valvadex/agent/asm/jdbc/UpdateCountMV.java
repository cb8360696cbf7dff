/*
 * At each IRETURN, passes the int about to be returned together with this to TraceSQL.updateCount
 * and returns its result instead, so slot 0 must hold a java.sql.Statement.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.agent.trace.TraceSQL;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class UpdateCountMV extends MethodVisitor implements Opcodes {
	private static final String TRACESQL = TraceSQL.class.getName().replace('.', '/');
	private static final String METHOD = "updateCount";
	private static final String SIGNATURE = "(ILjava/sql/Statement;)I";

	public UpdateCountMV(MethodVisitor mv) {
		super(IASM.API, mv);
	}

	@Override
	public void visitInsn(final int opcode) {
		if (opcode == IRETURN) {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKESTATIC, TRACESQL, METHOD, SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}

}
