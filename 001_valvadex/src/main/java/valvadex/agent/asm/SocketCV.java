/*
 * Sends only Socket.connect(SocketAddress, int) to SocketMV; every other method, including the
 * other connect overload, keeps its bytecode.
 */
package valvadex.agent.asm;

import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

class SocketCV extends ClassVisitor implements Opcodes {
	/**
	 * Full descriptor of the overload that takes a timeout, matched exactly.
	 */
	private static final String CONNECT_SIGNATURE = "(Ljava/net/SocketAddress;I)V";

	public String className;

	public SocketCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
		this.className = className;
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		if (mv != null && "connect".equals(name) && CONNECT_SIGNATURE.equals(desc))
			return new SocketMV(access, desc, mv);
		return mv;
	}
}
