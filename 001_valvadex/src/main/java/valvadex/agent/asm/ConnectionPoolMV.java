/*
 * Before each return instruction of the visited method, pushes local slot 0 and calls
 * ConPool.regist(Object), so the pool object is registered every time the method returns normally.
 */
package valvadex.agent.asm;

import valvadex.agent.trace.ConPool;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

class ConnectionPoolMV extends LocalVariablesSorter implements Opcodes {

	private static final String CONPOOL = ConPool.class.getName().replace('.', '/');
	private static final String METHOD = "regist";
	private static final String SIGNATURE = "(Ljava/lang/Object;)V";

	public ConnectionPoolMV(int access, String desc, MethodVisitor mv) {
		super(IASM.API, access, desc, mv);
	}

	/**
	 * 리턴 직전에 현재 풀 객체(this)를 ConPool에 등록
	 */
	public void visitInsn(int opcode) {
		// IRETURN through RETURN covers all six return opcodes; ATHROW is not matched, so an
		// exceptional exit registers nothing, and slot 0 holds this only in instance methods.
		if (opcode >= IRETURN && opcode <= RETURN) {
			mv.visitVarInsn(ALOAD, 0);
			mv.visitMethodInsn(INVOKESTATIC, CONPOOL, METHOD, SIGNATURE, false);
		}
		mv.visitInsn(opcode);
	}
}
