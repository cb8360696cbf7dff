/*
 * Wraps the visitor of each method that the HookingSet names in a TraceHelperExtMV that emits only
 * one of the two trace calls, and logs each hooked method under WA101; constructors and static
 * initializers are skipped.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

/**
 * TraceHelperExtCV with only the start or only the end call.
 */
class TraceHelperPartCV extends ClassVisitor implements Opcodes {
	public String className;
	private HookingSet mset;
	private boolean onStart;

	public TraceHelperPartCV(ClassVisitor cv, HookingSet mset, String className, boolean onStart) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
		this.onStart = onStart;
	}

	public MethodVisitor visitMethod(int access, String methodName, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, methodName, desc, signature, exceptions);
		// A null visitor means the next visitor drops this method, so there is nothing to
		// instrument.
		if (mv == null)
			return mv;
		if (mset.isA(methodName, desc) && !AsmUtil.isSpecial(methodName)) {
			Logger.println("WA101", (onStart ? "tracehelper start: " : "tracehelper end: ") + className + "." + methodName + desc);
			// The last two flags are onStart and its negation, so exactly one of the start and end
			// calls is added.
			return new TraceHelperExtMV(access, desc, mv, Type.getArgumentTypes(desc), (access & ACC_STATIC) != 0,
					className, methodName, desc, onStart, !onStart);
		}
		return mv;
	}
}
