/*
 * Turns hook_method_patterns into MethodCV wrappers. reserved registers every pattern's class
 * matcher. When _hook_methods_enabled is set, transform wraps a class with the first pattern that
 * accepts its name.
 */
package valvadex.agent.asm;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Methods named by hook_method_patterns become method steps of the running transaction.
 */
public class MethodASM implements IASM, Opcodes {
	private List<HookingSet> target = HookingSet.getHookingMethodSet(Configure.getInstance().hook_method_patterns);

	public void reserved(ReservedSet classSet) {
		for (int i = 0; i < target.size(); i++) {
			classSet.addMatch(target.get(i).classMatch);
		}
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Read on every call and only here; reserved still registers the patterns while the flag
		// is off.
		if (!Configure.getInstance()._hook_methods_enabled)
			return cv;
		// Patterns are tried in list order, and the first whose matcher accepts the name supplies
		// the method set.
		for (int i = 0; i < target.size(); i++) {
			HookingSet mset = target.get(i);
			if (mset.classMatch.include(className)) {
				return new MethodCV(cv, mset, className);
			}
		}
		return cv;
	}
}
