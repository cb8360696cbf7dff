package valvadex.agent.asm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valvadex.util.StrMatch;

/**
 * The classes that agentmain retransforms once it is attached: the ones each IASM would hook.
 * Names are in slash form.
 */
public class ReservedSet {
	private Set<String> classes = new HashSet<String>();
	private Set<String> interfaces = new HashSet<String>();
	private List<StrMatch> matches = new ArrayList<StrMatch>();

	public void addClass(Collection<String> classNames) {
		classes.addAll(classNames);
	}

	/**
	 * Classes that directly implement this interface.
	 */
	public void addInterface(String name) {
		interfaces.add(name);
	}

	/**
	 * Classes whose name the pattern accepts.
	 */
	public void addMatch(StrMatch classMatch) {
		matches.add(classMatch);
	}

	public boolean include(Class c) {
		String name = c.getName().replace('.', '/');
		if (classes.contains(name))
			return true;
		for (int i = 0; i < matches.size(); i++) {
			if (matches.get(i).include(name))
				return true;
		}
		Class[] itf = c.getInterfaces();
		for (int i = 0; i < itf.length; i++) {
			if (interfaces.contains(itf[i].getName().replace('.', '/')))
				return true;
		}
		return false;
	}
}
