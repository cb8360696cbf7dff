/*
 * Carries a trace context from the thread that builds a task to the thread that runs it. visit
 * adds the field before any method is seen. Constructors go to FutureCallableInitMV, which fills
 * the field. The run or call method is wrapped twice: FutureTaskCallMV receives the events and
 * passes them on to EndMV, whose finally hands the stored field to TraceFutureTask.end. All three
 * visitors must agree on the field name in TraceFutureTask.CTX_FIELD and on CTX_DESC.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.concurrent.FutureTaskCallMV;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceFutureTask;
import valvadex.lang.ChildTypes;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * Adds the context field; every constructor stores the creating thread's context in it, and
 * call() (run() for a Runnable or Thread) attaches it on the thread that runs the task for as
 * long as it runs.
 */
class FutureCallableCV extends ClassVisitor implements Opcodes {
	/**
	 * Type descriptor of TraceContext, also used by FutureCallableInitMV for its GETFIELD and
	 * PUTFIELD.
	 */
	static final String CTX_DESC = Type.getDescriptor(TraceContext.class);

	private String className;
	private boolean isRunnable;

	public FutureCallableCV(ClassVisitor cv, String className, boolean isRunnable) {
		super(IASM.API, cv);
		this.className = className;
		this.isRunnable = isRunnable;
	}

	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		// Added once per class; transient keeps it out of serialized forms.
		super.visitField(ACC_PUBLIC | ACC_TRANSIENT, TraceFutureTask.CTX_FIELD, CTX_DESC, null, null).visitEnd();
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv == null)
			return mv;
		if ("<init>".equals(name))
			return new FutureCallableInitMV(access, desc, mv, className);
		// Only exact signatures match: run()V for a Runnable and call() returning Object
		// otherwise.
		if (isRunnable) {
			if ("run".equals(name) && "()V".equals(desc))
				return new FutureTaskCallMV(access, name, desc, new EndMV(access, desc, mv), className, ChildTypes.RUNNABLE);
		} else if ("call".equals(name) && "()Ljava/lang/Object;".equals(desc)) {
			return new FutureTaskCallMV(access, name, desc, new EndMV(access, desc, mv), className, ChildTypes.CALLABLE);
		}
		return mv;
	}

	// ctx = this._valvadex_ctx_; try { body } finally { TraceFutureTask.end(ctx, thrown) }
	private class EndMV extends EndFinallyMV {
		EndMV(int access, String desc, MethodVisitor mv) {
			super(access, desc, mv, TraceFutureTask.class.getName().replace('.', '/'), "end", false);
		}

		protected void start() {
			mv.visitVarInsn(ALOAD, 0);
			// GETFIELD on the rewritten class itself, which owns the field added in visit.
			mv.visitFieldInsn(GETFIELD, className, TraceFutureTask.CTX_FIELD, CTX_DESC);
		}
	}
}
