/*
 * Rewrites a clearParameters method so that, before its own body runs, it passes the SqlParameter
 * held in this object's __wtap__ field to TraceSQL.clearParameters.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.agent.trace.SqlParameter;
import valvadex.agent.trace.TraceSQL;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * At the entry of clearParameters(): TraceSQL.clearParameters(this.__wtap__).
 */
public class PsClearParametersMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACESQL = TraceSQL.class.getName().replace('.', '/');
	private static final String METHOD = "clearParameters";
	private static final String SIGNATURE = "(" + Type.getDescriptor(SqlParameter.class) + ")V";

	private String owner;

	public PsClearParametersMV(int access, String desc, MethodVisitor mv, String owner) {
		super(IASM.API, access, desc, mv);
		this.owner = owner;
	}

	public void visitCode() {
		// The trace call is emitted right after visitCode, so it runs before the driver's own
		// body, even when that body later throws.
		mv.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		// The owner class must declare __wtap__ with the SqlParameter type, or the rewritten
		// method fails verification.
		mv.visitFieldInsn(GETFIELD, owner, "__wtap__", Type.getDescriptor(SqlParameter.class));
		mv.visitMethodInsn(INVOKESTATIC, TRACESQL, METHOD, SIGNATURE, false);
	}
}
