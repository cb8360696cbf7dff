/*
 * Supplies the entry half of an HTTP client hook to EndFinallyMV, which adds the try/finally and
 * the endHttpc call around the body.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.trace.TraceHttpc;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * stat = TraceHttpc.startHttpc(class, method, desc, this, args);
 * try { body } finally { TraceHttpc.endHttpc(stat, returnValue, thrown); }
 * The class name stays in slash form, the form HttpcTraceHelper's keys use.
 */
class HttpcExtMV extends EndFinallyMV {
	private static final String TRACEHTTPC = TraceHttpc.class.getName().replace('.', '/');
	/**
	 * Matches what start() pushes, in order: three strings, the receiver and the argument array;
	 * the Object returned is the stat that endHttpc later receives.
	 */
	private static final String START_SIGNATURE = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;";

	private Type[] argTypes;
	private boolean isStatic;
	private String className;
	private String methodName;
	private String methodDesc;

	public HttpcExtMV(int access, String desc, MethodVisitor mv, Type[] argTypes, boolean isStatic, String className,
			String methodName, String methodDesc) {
		// true matches the returnValue parameter of endHttpc; MethodMV and SocketMV pass false
		// because their end calls take no return value.
		super(access, desc, mv, TRACEHTTPC, "endHttpc", true);
		this.argTypes = argTypes;
		this.isStatic = isStatic;
		this.className = className;
		this.methodName = methodName;
		this.methodDesc = methodDesc;
	}

	protected void start() {
		mv.visitLdcInsn(className);
		mv.visitLdcInsn(methodName);
		mv.visitLdcInsn(methodDesc);
		// isStatic tells both helpers whether slot 0 holds this or the first argument.
		AsmUtil.loadThis(mv, isStatic);
		AsmUtil.loadArgArray(mv, argTypes, isStatic);
		mv.visitMethodInsn(INVOKESTATIC, TRACEHTTPC, "startHttpc", START_SIGNATURE, false);
	}
}
