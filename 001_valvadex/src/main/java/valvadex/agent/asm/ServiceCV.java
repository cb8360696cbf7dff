/*
 * Wraps each method that the HookingSet accepts with ServiceMV, so the method runs as its own
 * transaction. Abstract and native methods, and names that AsmUtil.isSpecial flags, are skipped.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

class ServiceCV extends ClassVisitor implements Opcodes {
	private HookingSet mset;
	public String className;

	public ServiceCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
	}

	public MethodVisitor visitMethod(int access, String methodName, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, methodName, desc, signature, exceptions);
		// Unlike MethodCV, bridge methods are not excluded here, so a bridge whose name and
		// descriptor match is wrapped as well.
		if (mv == null || (access & (ACC_ABSTRACT | ACC_NATIVE)) != 0)
			return mv;
		if (mset.isA(methodName, desc) && !AsmUtil.isSpecial(methodName)) {
			// Logged in slash form with the raw descriptor, once for each hooked method.
			Logger.println("WA101", "service: " + className + "." + methodName + desc);
			return new ServiceMV(access, desc, mv, className, methodName);
		}
		return mv;
	}
}
