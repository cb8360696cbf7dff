/*
 * At the start of the client header-filter response transform, passes locals 2 and 3 to
 * TraceLagom.endCall(Object, Object) before the method's own code runs.
 */
package valvadex.agent.asm;

import valvadex.agent.trace.TraceLagom;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class HttpRespClientMV extends LocalVariablesSorter implements Opcodes {

	private static final String TRACE_CLASS = TraceLagom.class.getName().replace('.', '/');
	private static final String TRACE_METHOD = "endCall";
	private static final String TRACE_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Object;)V";

	public HttpRespClientMV(int access, String name, String desc, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
	}

	/**
	 * Slots 2 and 3 follow this and the HeaderFilter, so in an instance method they hold the
	 * ResponseHeader and RequestHeader.
	 */
	public void visitCode() {
		mv.visitVarInsn(ALOAD, 2);
		mv.visitVarInsn(ALOAD, 3);
		mv.visitMethodInsn(INVOKESTATIC, TRACE_CLASS, TRACE_METHOD, TRACE_SIGNATURE, false);
	}
}
