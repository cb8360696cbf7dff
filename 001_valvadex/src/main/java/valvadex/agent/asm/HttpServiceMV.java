package valvadex.agent.asm;

import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * stat = TraceMain.startHttpXxx(req, res);
 * if (TraceMain.reject(stat, req, res) != null) return;
 * try { body } finally { TraceMain.endHttpService(stat, thrown); }
 * A rejected request returns outside the finally: reject has already ended its transaction.
 */
class HttpServiceMV extends EndFinallyMV {
	private static final String TRACEMAIN = TraceMain.class.getName().replace('.', '/');
	private static final String START_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";
	private static final String REJECT_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;";

	private String startMethod;

	public HttpServiceMV(int access, String desc, MethodVisitor mv, String startMethod) {
		super(access, desc, mv, TRACEMAIN, "endHttpService", false);
		this.startMethod = startMethod;
	}

	protected void start() {
		mv.visitVarInsn(ALOAD, 1);
		mv.visitVarInsn(ALOAD, 2);
		mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, startMethod, START_SIGNATURE, false);
	}

	protected void afterStart() {
		mv.visitVarInsn(ALOAD, statIdx);
		mv.visitVarInsn(ALOAD, 1);
		mv.visitVarInsn(ALOAD, 2);
		mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "reject", REJECT_SIGNATURE, false);
		Label go = new Label();
		mv.visitJumpInsn(IFNULL, go);
		mv.visitInsn(RETURN);
		mv.visitLabel(go);
	}
}
