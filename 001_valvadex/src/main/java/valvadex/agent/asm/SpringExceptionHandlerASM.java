/*
 * Reserves the processHandlerException method of Spring's DispatcherServlet for hooking and wraps
 * that one class in a SpringExceptionHandlerCV when it is transformed; every other class passes
 * through unchanged.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class SpringExceptionHandlerASM implements IASM, Opcodes {

	private Map<String, HookingSet> reserved = new HashMap<String, HookingSet>();

	public SpringExceptionHandlerASM() {
		AsmUtil.add(reserved, "org/springframework/web/servlet/DispatcherServlet", "processHandlerException");
	}

	public void reserved(ReservedSet classSet) {
		// Only the class names go to the reserved set; the method names stay in the map for
		// transform.
		classSet.addClass(reserved.keySet());
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {

		HookingSet mset = reserved.get(className);
		if (mset != null) {
			return new SpringExceptionHandlerCV(cv, mset, className);
		}
		return cv;

	}
}
