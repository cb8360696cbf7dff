/*
 * Injects a call at the start of a method that reads the TraceContext held in a field of the
 * object and passes it to TraceFutureTask.attach before the method's own code runs. The owner
 * class must declare the field named by TraceFutureTask.CTX_FIELD with the TraceContext type, or
 * the injected GETFIELD cannot resolve.
 */
package valvadex.agent.asm.concurrent;

import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.trace.TraceFutureTask;
import valvadex.lang.ChildTypes;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * 
 *  
 * 메소드 시작 시 저장된 TraceContext를 attach 한다.
 *
 */

public class FutureTaskCallMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACEFUTURE = TraceFutureTask.class.getName().replace('.', '/');

	private static final String START_METHOD = "attach";
	private static final String START_SIGNATURE = "(Lvalvadex/agent/trace/TraceContext;)V";
	private String owner;

	public FutureTaskCallMV(int access, String name, String desc, MethodVisitor mv, String owner, byte childType) {
		super(IASM.API, access, desc, mv);
		this.owner = owner;
		// The child type is named in the log by looking up the given byte in ChildTypes.values.
		Logger.info(ChildTypes.values.get(childType) + ": " + owner + "." + desc);
	}

	public void visitCode() {
		mv.visitVarInsn(ALOAD, 0);
		mv.visitFieldInsn(GETFIELD, owner, TraceFutureTask.CTX_FIELD, "Lvalvadex/agent/trace/TraceContext;");
		mv.visitMethodInsn(INVOKESTATIC, TRACEFUTURE, START_METHOD, START_SIGNATURE, false);
		mv.visitCode();
	}
}
