/*
 * Supplies the entry half of a method step to EndFinallyMV: it pushes the precomputed hash and
 * full name and calls TraceMain.startMethod, whose result EndFinallyMV hands to endMethod.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * stat = TraceMain.startMethod(hash, fullname);
 * try { body } finally { TraceMain.endMethod(stat, thrown); }
 */
class MethodMV extends EndFinallyMV {
	private static final String TRACEMAIN = TraceMain.class.getName().replace('.', '/');
	private static final String START_SIGNATURE = "(ILjava/lang/String;)Ljava/lang/Object;";

	private int hash;
	private String fullname;

	public MethodMV(int access, String desc, MethodVisitor mv, int hash, String fullname) {
		// false: endMethod takes no return value, unlike the Httpc and service end calls.
		super(access, desc, mv, TRACEMAIN, "endMethod", false);
		this.hash = hash;
		this.fullname = fullname;
	}

	protected void start() {
		// The hash is computed once in MethodCV and pushed as a constant, so no hashing happens
		// when the method runs.
		AsmUtil.push(mv, hash);
		mv.visitLdcInsn(fullname);
		mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "startMethod", START_SIGNATURE, false);
	}
}
