/*
 * Decides which loaded classes get their bytecode wrapped in a FutureCallableCV for runnable
 * tracing, using configuration read once when the instance is built. A class qualifies by its
 * exact name in the target set, or by matching a configured name prefix while extending Thread or
 * directly implementing Runnable.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.boot.AgentBoot;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class RunnableTaskASM implements IASM, Opcodes {
	Configure conf = Configure.getInstance();

	public HashSet<String> target = HookingSet.getHookingClassSet(Configure.getInstance().hook_runnable_classes);

	public void reserved(ReservedSet classSet) {

	}

	public boolean isTarget(String className) {
		return target.contains(className);
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Both the runnable hook switch and AgentBoot.pre_main must be set, otherwise every class
		// passes through untouched.
		if (!conf._hook_runnable) {
			return cv;
		}

		if (AgentBoot.pre_main == false) {
			return cv;
		}

		if (target.contains(className)) {
			return new FutureCallableCV(cv, className, true);
		}
		String[] p = conf.hook_runnable_prefix;
		for (int i = 0; i < p.length; i++) {
			// The first matching prefix decides: a class under it that neither extends Thread nor
			// lists Runnable among its own interfaces gets cv back without later prefixes being
			// tried, and inherited interfaces are not seen.
			if (className.startsWith(p[i])) {
				if (classDesc.superName.equals("java/lang/Thread")) {
					return new FutureCallableCV(cv, className, true);
				} else {
					int len = classDesc.interfaces == null ? 0 : classDesc.interfaces.length;
					for (int j = 0; j < len; j++) {
						if (classDesc.interfaces[j].equals("java/lang/Runnable")) {
							return new FutureCallableCV(cv, className, true);
						}
					}
					return cv;
				}

			}

		}

		return cv;
	}

}
