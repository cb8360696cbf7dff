/*
 * Hands each constructor of the visited class to ConnectionPoolMV; all other methods pass through
 * unchanged.
 */
package valvadex.agent.asm;

import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Every constructor of a pool class registers the new pool with ConPool.
 */
class ConnectionPoolCV extends ClassVisitor implements Opcodes {

	public ConnectionPoolCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if ("<init>".equals(name))
			return new ConnectionPoolMV(access, desc, mv);
		return mv;
	}
}
