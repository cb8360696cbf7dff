/*
 * Before each return of the visited method, passes this and the method's String argument to
 * TraceSQL.prepareInitAttach; a method with no String argument is left unchanged.
 */
package valvadex.agent.asm.jdbc;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.trace.TraceSQL;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

public class PsInitAttach extends LocalVariablesSorter implements Opcodes {
	private static final String TRACESQL = TraceSQL.class.getName().replace('.', '/');
	private static final String METHOD = "prepareInitAttach";
	private static final String SIGNATURE = "(Ljava/lang/Object;Ljava/lang/String;)V";

	public PsInitAttach(int access, String desc, MethodVisitor mv, String owner) {
		super(IASM.API, access, desc, mv);
		// The -1 initializer below runs before this constructor body, so this assignment is the
		// value that holds.
		this.strArgIdx = AsmUtil.getStringIdx(access, desc);
	}

	private int strArgIdx = -1;

	public void visitInsn(int opcode) {
		// A negative index means no String argument was found, so no call is injected.
		if (strArgIdx >= 0)
			if (opcode >= IRETURN && opcode <= RETURN) {
				mv.visitVarInsn(ALOAD, 0); // this
				mv.visitVarInsn(ALOAD, strArgIdx);
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, TRACESQL, METHOD, SIGNATURE, false);
			}
		mv.visitInsn(opcode);
	}
}
