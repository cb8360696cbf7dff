package valvadex.agent.asm.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import valvadex.util.StrMatch;

/**
 * The methods to hook in the classes that classMatch accepts.
 */
public class HookingSet {
	public StrMatch classMatch;
	private List<StrMatch> methods = new ArrayList<StrMatch>();
	private List<String> args = new ArrayList<String>();

	public HookingSet(String classPattern) {
		this.classMatch = new StrMatch(classPattern);
	}

	/**
	 * A method name pattern, optionally followed by a descriptor. The descriptor is compared as a
	 * prefix, so "execute(Ljava/lang/String;)" takes any return type.
	 */
	public void add(String method) {
		int x = method.indexOf('(');
		methods.add(new StrMatch(x < 0 ? method : method.substring(0, x)));
		args.add(x < 0 ? null : method.substring(x));
	}

	public boolean isA(String methodName, String desc) {
		for (int i = 0; i < methods.size(); i++) {
			if (methods.get(i).include(methodName) && (args.get(i) == null || desc.startsWith(args.get(i))))
				return true;
		}
		return false;
	}

	/**
	 * Class names separated by ',' or ';', in slash form.
	 */
	public static HashSet<String> getHookingClassSet(String classes) {
		HashSet<String> set = new HashSet<String>();
		if (classes == null)
			return set;
		StringTokenizer nizer = new StringTokenizer(classes, ",;");
		while (nizer.hasMoreTokens()) {
			String word = nizer.nextToken().trim();
			if (word.length() > 0)
				set.add(word.replace('.', '/'));
		}
		return set;
	}

	/**
	 * Comma separated "pkg.Class.method" patterns; the last dot before any '(' splits class from
	 * method, so "a.b.*.*" hooks every method of every class in a.b. Patterns of one class share
	 * a set.
	 */
	public static List<HookingSet> getHookingMethodSet(String patterns) {
		List<HookingSet> list = new ArrayList<HookingSet>();
		if (patterns == null)
			return list;
		Map<String, HookingSet> map = new HashMap<String, HookingSet>();
		StringTokenizer nizer = new StringTokenizer(patterns, ",");
		while (nizer.hasMoreTokens()) {
			String word = nizer.nextToken().trim();
			int p = word.indexOf('(');
			int x = word.lastIndexOf('.', p < 0 ? word.length() : p);
			if (x <= 0)
				continue;
			String className = word.substring(0, x).replace('.', '/');
			HookingSet mset = map.get(className);
			if (mset == null) {
				mset = new HookingSet(className);
				map.put(className, mset);
				list.add(mset);
			}
			mset.add(word.substring(x + 1));
		}
		return list;
	}
}
