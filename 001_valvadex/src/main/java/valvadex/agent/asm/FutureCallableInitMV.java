/*
 * Fills the context field that FutureCallableCV adds, in every constructor of the class it
 * rewrites.
 */
package valvadex.agent.asm;

import valvadex.agent.trace.TraceFutureTask;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * Just before each return of a constructor: this._valvadex_ctx_ = TraceFutureTask.getContext().
 */
class FutureCallableInitMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACEFUTURE = TraceFutureTask.class.getName().replace('.', '/');

	private String owner;

	public FutureCallableInitMV(int access, String desc, MethodVisitor mv, String owner) {
		super(IASM.API, access, desc, mv);
		this.owner = owner;
	}

	public void visitInsn(int opcode) {
		// Only RETURN, because constructors are void; storing at the end means the superclass
		// constructor has already run, and a constructor that throws leaves the field at null.
		if (opcode == RETURN) {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKESTATIC, TRACEFUTURE, "getContext", "()" + FutureCallableCV.CTX_DESC, false);
			mv.visitFieldInsn(PUTFIELD, owner, TraceFutureTask.CTX_FIELD, FutureCallableCV.CTX_DESC);
		}
		mv.visitInsn(opcode);
	}
}
