/*
 * Turns a comma separated pattern string into HookingSets once, when built. reserved hands every
 * class pattern to the ReservedSet. transform wraps a class in a TraceHelperPartCV for the first
 * set whose class pattern accepts its name, passing on whether the start or the end call is
 * wanted. While Configure turns method hooking off, every class passes through unchanged.
 */
package valvadex.agent.asm;

import java.util.List;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Methods named by the given patterns get only TraceMain.traceHelperStart (onStart) or only
 * TraceMain.traceHelperEnd.
 */
class TraceHelperPartASM implements IASM, Opcodes {
	private List<HookingSet> target;
	private boolean onStart;

	TraceHelperPartASM(String patterns, boolean onStart) {
		this.target = HookingSet.getHookingMethodSet(patterns);
		this.onStart = onStart;
	}

	public void reserved(ReservedSet classSet) {
		for (int i = 0; i < target.size(); i++) {
			classSet.addMatch(target.get(i).classMatch);
		}
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (Configure.getInstance()._hook_methods_enabled == false) {
			return cv;
		}
		for (int i = 0; i < target.size(); i++) {
			HookingSet mset = target.get(i);
			if (mset.classMatch.include(className)) {
				return new TraceHelperPartCV(cv, mset, className, onStart);
			}
		}
		return cv;
	}
}
