/*
 * Wraps each method that mset matches by name and descriptor, except those AsmUtil.isSpecial
 * flags, with HttpcExtMV and logs it under WA101. HttpcExtMV receives the argument types parsed
 * from the descriptor and whether the method is static.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

class HttpcExtCV extends ClassVisitor implements Opcodes {

	private HookingSet mset;
	public String className;

	public HttpcExtCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
	}

	public MethodVisitor visitMethod(int access, String methodName, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, methodName, desc, signature, exceptions);
		if (mv == null)
			return mv;

		// Methods mset doesn't match, and methods a downstream visitor dropped (null visitor), are
		// returned unwrapped.
		if (mset.isA(methodName, desc)) {
			// skip special methods
			if (AsmUtil.isSpecial(methodName))
				return mv;

			Logger.println("WA101", "httpc: " + className + "." + methodName + desc);

			return new HttpcExtMV(access, desc, mv, Type.getArgumentTypes(desc), (access & Opcodes.ACC_STATIC) != 0,
					className, methodName, desc);
		} else {
			return mv;
		}

	}
}
