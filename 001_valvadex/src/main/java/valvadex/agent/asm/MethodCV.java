/*
 * Wraps the methods of a class that the HookingSet accepts with MethodMV, registering each hooked
 * method's full name and hash with DataTextAgent as it does so. Abstract, native and bridge
 * methods, and names that AsmUtil.isSpecial flags, keep their bytecode.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.data.DataTextAgent;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.HashUtil;

class MethodCV extends ClassVisitor implements Opcodes {
	private HookingSet mset;
	public String className;

	public MethodCV(ClassVisitor cv, HookingSet mset, String className) {
		super(IASM.API, cv);
		this.mset = mset;
		this.className = className;
	}

	/**
	 * Bridges are skipped: they would record the method they call a second time. The method's
	 * name text is registered here, once per hooked method.
	 */
	public MethodVisitor visitMethod(int access, String methodName, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, methodName, desc, signature, exceptions);
		// Abstract and native methods have no code to wrap.
		if (mv == null || (access & (ACC_ABSTRACT | ACC_NATIVE | ACC_BRIDGE)) != 0)
			return mv;
		if (mset.isA(methodName, desc) && !AsmUtil.isSpecial(methodName)) {
			// Dotted class name, method name and raw descriptor, for example com/x/Foo, bar and
			// (I)V give com.x.Foo.bar(I)V; the hash of this exact string is what MethodMV embeds.
			String fullname = className.replace('/', '.') + "." + methodName + desc;
			int hash = HashUtil.hash(fullname);
			// Registered at transform time, pairing the hash with its text before any step refers
			// to it.
			DataTextAgent.addMethod(hash, fullname);
			Logger.println("WA101", "method: " + fullname);
			return new MethodMV(access, desc, mv, hash, fullname);
		}
		return mv;
	}
}
