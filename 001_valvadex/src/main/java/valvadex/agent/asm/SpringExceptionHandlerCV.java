/*
 * For methods the HookingSet accepts, finds the local slot of an Exception parameter and inserts a
 * call that passes it to TraceMain.exception at method entry. Methods without such a parameter are
 * left alone.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * At entry of DispatcherServlet.processHandlerException(req, res, handler, Exception):
 * TraceMain.exception(ex), so an error the handler resolves is still recorded.
 */
class SpringExceptionHandlerCV extends ClassVisitor implements Opcodes {
	private static final String TRACEMAIN = TraceMain.class.getName().replace('.', '/');
	private static final Type EXCEPTION = Type.getType(Exception.class);

	private HookingSet mset;
	public String className;

	public SpringExceptionHandlerCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null || !mset.isA(name, desc))
			return mv;
		// getTypeIdx receives the access flags along with the descriptor; a negative result means
		// no matching parameter was found.
		final int exIdx = AsmUtil.getTypeIdx(access, desc, EXCEPTION);
		// Without a slot there is nothing to report, so the method is passed through rather than
		// rewritten.
		if (exIdx < 0)
			return mv;
		return new MethodVisitor(IASM.API, mv) {
			public void visitCode() {
				mv.visitCode();
				// Runs before the handler body, so the exception is recorded whether the method
				// resolves it or throws again.
				mv.visitVarInsn(ALOAD, exIdx);
				mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "exception", "(Ljava/lang/Throwable;)V", false);
			}
		};
	}
}
