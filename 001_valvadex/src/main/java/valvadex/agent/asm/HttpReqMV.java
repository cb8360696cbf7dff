package valvadex.agent.asm;

import valvadex.agent.trace.TraceLagom;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class HttpReqMV extends LocalVariablesSorter implements Opcodes {

	private static final String TRACE_CLASS = TraceLagom.class.getName().replace('.', '/');
	private static final String TRACE_METHOD = "start";
	private static final String TRACE_SIGNATURE = "(Ljava/lang/Object;)Ljava/lang/Object;";

	public HttpReqMV(int access, String name, String desc, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
	}

	public void visitInsn(int opcode) {
		// Assuming an instance method, slot 2 is the RequestHeader argument. The cast result of
		// start sits above the original return value, so the return hands back the start result.
		if (opcode >= IRETURN && opcode <= RETURN) {
			mv.visitVarInsn(ALOAD, 2);
			mv.visitMethodInsn(INVOKESTATIC, TRACE_CLASS, TRACE_METHOD, TRACE_SIGNATURE, false);
			mv.visitTypeInsn(CHECKCAST, "com/lightbend/lagom/javadsl/api/transport/RequestHeader");
		}

		mv.visitInsn(opcode);
	}
}
