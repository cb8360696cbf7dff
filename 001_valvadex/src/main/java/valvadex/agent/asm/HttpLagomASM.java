/*
 * Selects the two Lagom javadsl classes, the server service router and the client service call
 * invoker, for HttpLagomCV, but only while _hook_serivce_enabled is set, logging each match under
 * WA101; reserved contributes no classes.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class HttpLagomASM implements IASM, Opcodes {
	public static final String serviceRouter = "com/lightbend/lagom/internal/javadsl/server/JavadslServiceRouter";
	public static final String clientCallInvoker= "com/lightbend/lagom/internal/javadsl/client/JavadslClientServiceCallInvoker";

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!Configure.getInstance()._hook_serivce_enabled)
			return cv;

		// Only a class equal to one of the two names goes on to be wrapped.
		if (serviceRouter.equals(className) == false&&clientCallInvoker.equals(className) == false)
			return cv;
		Logger.println("WA101", "lagom: " + className);
		return new HttpLagomCV(cv, className);
	}

	@Override
	public void reserved(ReservedSet classSet) {
	}
}
