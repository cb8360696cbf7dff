/*
 * Supplies the entry half of a service hook to EndFinallyMV. start pushes the dotted service name,
 * the slash-form class, the method name and descriptor, the receiver and an argument array, then
 * calls TraceMain.startService.
 */
package valvadex.agent.asm;

import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * stat = TraceMain.startService(name, class, method, desc, this, args);
 * try { body } finally { TraceMain.endService(stat, returnValue, thrown); }
 * The service is named "pkg.Class.method(desc)", like a hooked method.
 */
class ServiceMV extends EndFinallyMV {
	private static final String TRACEMAIN = TraceMain.class.getName().replace('.', '/');
	private static final String START_SIGNATURE = "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;";

	private String className;
	private String methodName;
	private String desc;
	private boolean isStatic;

	public ServiceMV(int access, String desc, MethodVisitor mv, String className, String methodName) {
		// true: the return value goes to endService along with the stat and any thrown exception.
		super(access, desc, mv, TRACEMAIN, "endService", true);
		this.className = className;
		this.methodName = methodName;
		this.desc = desc;
		// Taken from the access flags, because the receiver and argument slots depend on it.
		this.isStatic = (access & ACC_STATIC) != 0;
	}

	protected void start() {
		// Built at transform time and pushed as one constant; class com/x/Svc, method run and desc
		// ()V give com.x.Svc.run()V.
		mv.visitLdcInsn(className.replace('/', '.') + "." + methodName + desc);
		mv.visitLdcInsn(className);
		mv.visitLdcInsn(methodName);
		mv.visitLdcInsn(desc);
		AsmUtil.loadThis(mv, isStatic);
		// Argument types come from this method's own descriptor.
		AsmUtil.loadArgArray(mv, Type.getArgumentTypes(desc), isStatic);
		mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "startService", START_SIGNATURE, false);
	}
}
