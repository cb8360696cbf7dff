/*
 * Picks classes for trace-helper method hooking from configured patterns and wraps a matching
 * class in a TraceHelperExtCV with the method set that matched. Nothing is rewritten while the
 * method-hook switch in Configure is off.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class TraceHelperASM implements IASM, Opcodes {
	private List<HookingSet> target = HookingSet
			.getHookingMethodSet(Configure.getInstance().hook_trace_helper_patterns);
	private Map<String, HookingSet> reserved = new HashMap<String, HookingSet>();

	public void reserved(ReservedSet classSet) {
		classSet.addClass(reserved.keySet());
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (Configure.getInstance()._hook_methods_enabled == false) {
			return cv;
		}
		HookingSet mset = reserved.get(className);
		if (mset != null) {
			return new TraceHelperExtCV(cv, mset, className);
		}
		// Sets are tried in configured order and only the first whose class matcher includes the
		// name is used, so methods listed only in later matching sets are ignored for that class.
		for (int i = 0; i < target.size(); i++) {
			mset = target.get(i);
			if (mset.classMatch.include(className)) {
				return new TraceHelperExtCV(cv, mset, className);
			}
		}
		return cv;
	}
}
