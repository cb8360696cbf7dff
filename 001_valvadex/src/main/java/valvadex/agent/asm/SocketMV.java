/*
 * Supplies the entry call of a socket step to EndFinallyMV: the receiver, endpoint and timeout go
 * to TraceHttpc.startSocket, and endSocket gets no return value.
 */
package valvadex.agent.asm;

import valvadex.agent.trace.TraceHttpc;
import valvadex.org.objectweb.asm.MethodVisitor;

/**
 * stat = TraceHttpc.startSocket(this, endpoint, timeout);
 * try { body } finally { TraceHttpc.endSocket(stat, thrown); }
 */
class SocketMV extends EndFinallyMV {
	private static final String TRACEHTTPC = TraceHttpc.class.getName().replace('.', '/');
	private static final String START_SIGNATURE = "(Ljava/net/Socket;Ljava/net/SocketAddress;I)Ljava/lang/Object;";

	public SocketMV(int access, String desc, MethodVisitor mv) {
		super(access, desc, mv, TRACEHTTPC, "endSocket", false);
	}

	protected void start() {
		mv.visitVarInsn(ALOAD, 0);
		// Slot 1 holds the SocketAddress and slot 2 the int timeout, as fixed by the one
		// descriptor SocketCV passes here; ILOAD because the timeout is primitive.
		mv.visitVarInsn(ALOAD, 1);
		mv.visitVarInsn(ILOAD, 2);
		mv.visitMethodInsn(INVOKESTATIC, TRACEHTTPC, "startSocket", START_SIGNATURE, false);
	}
}
