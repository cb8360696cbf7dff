/*
 * Chooses which classes get a FutureCallableCV. transform needs the _hook_future flag and a
 * premain start, then accepts a class named in hook_future_classes, or one under a
 * hook_future_prefix prefix that lists java/util/concurrent/Callable among its interfaces.
 * reserved adds nothing, and toSet splits a comma- or semicolon-separated list into slash-form
 * StrMatch patterns, skipping empty tokens.
 */
package valvadex.agent.asm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.boot.AgentBoot;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.util.StrMatch;

/**
 * 설정된 future 클래스와, 설정된 prefix 아래에서 Callable을 구현한 클래스를 추적 대상으로 변환
 */
public class FutureTaskASM implements IASM, Opcodes {

	Configure conf = Configure.getInstance();
	public HashSet<String> target;

	{
		target = HookingSet.getHookingClassSet(Configure.getInstance().hook_future_classes);
	}

	@Override
	public void reserved(ReservedSet classSet) {

	}

	static List<StrMatch> toSet(String hook_future_task) {
		List<StrMatch> set = new ArrayList<StrMatch>();
		StringTokenizer nizer = new StringTokenizer(hook_future_task, ",;");
		while (nizer.hasMoreTokens()) {
			String word = nizer.nextToken();
			if (word.length() > 0) {
				set.add(new StrMatch(word.replace('.', '/')));
			}
		}
		return set;
	}

	public boolean isTarget(String className) {
		return target.contains(className);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, final ClassDesc classDesc) {
		if (!conf._hook_future)
			return cv;

		if (!AgentBoot.pre_main)
			return cv;

		if (target.contains(className))
			return new FutureCallableCV(cv, className, false);
		
		String[] p = conf.hook_future_prefix;
		for(int i=0;i<p.length;i++){
			// The first prefix that matches decides: if that class doesn't list Callable, cv is
			// returned without trying the remaining prefixes, and a null interfaces array counts
			// as no interfaces.
			if (className.startsWith(p[i])) {
				int len = classDesc.interfaces==null ? 0 : classDesc.interfaces.length;
				for (int j = 0; j < len; j++) {
					if (classDesc.interfaces[j].equals("java/util/concurrent/Callable")) {
						return new FutureCallableCV(cv, className, false);
					}
				}
				return cv;

			}
			
		}

		return cv;
	}

}
