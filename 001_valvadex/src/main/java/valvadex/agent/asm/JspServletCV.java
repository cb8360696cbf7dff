/*
 * Rewrites the methods that the HookingSet accepts so that each first calls TraceMain.jspServlet
 * with an Object array of its arguments. Other methods are passed through, and so is any method
 * for which the next visitor returns null.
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
 * At entry of the hooked methods: TraceMain.jspServlet(args).
 */
class JspServletCV extends ClassVisitor implements Opcodes {
	private static final String TRACEMAIN = TraceMain.class.getName().replace('.', '/');

	private HookingSet mset;
	public String className;

	public JspServletCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
	}

	public MethodVisitor visitMethod(final int access, String name, final String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// A null visitor means the next visitor dropped the method, so there is nothing to insert
		// into.
		if (mv == null || !mset.isA(name, desc))
			return mv;
		return new MethodVisitor(IASM.API, mv) {
			public void visitCode() {
				mv.visitCode();
				// The static flag tells loadArgArray whether arguments start at slot 0 or slot 1,
				// since an instance method holds this in slot 0.
				AsmUtil.loadArgArray(mv, Type.getArgumentTypes(desc), (access & ACC_STATIC) != 0);
				mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "jspServlet", "([Ljava/lang/Object;)V", false);
			}
		};
	}
}
