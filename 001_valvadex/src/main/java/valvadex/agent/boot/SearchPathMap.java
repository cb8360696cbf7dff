/*
 * Collects the request paths of Spring controller classes: scan filters a class, process joins
 * class-level and method-level RequestMapping values, and each full path is kept as text in
 * pathParamUrlSet when it has a {...} part, otherwise only as a hash in noPathParamUrlHashSet.
 */
package valvadex.agent.boot;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashSet;

import valvadex.util.ArrayUtil;
import valvadex.util.IntLinkedSet;
import valvadex.util.StringLinkedSet;

public class SearchPathMap {
	private static HashSet<String> targetAnnotation = new HashSet<String>();
	static {
		targetAnnotation.add("org.springframework.stereotype.Controller");
		targetAnnotation.add("org.springframework.web.bind.annotation.RestController");
	}

	public void scan(Class clazz){
		// Classes from the bootstrap loader and those whose names start with valvadex or
		// org.springframework are skipped.
		if (clazz.getClassLoader() == null)
			return;

		if (clazz.getName().startsWith("valvadex"))
			return;


		if (clazz.getName().startsWith("org.springframework"))
			return;

		try {
			Annotation[] an = clazz.getDeclaredAnnotations();
			if (ArrayUtil.isEmpty(an))
				return;
			for (int j = 0; j < an.length; j++) {
				if (targetAnnotation.contains(an[j].annotationType().getName()) == false) {
					continue;
				}
				process(clazz, an);
				break;
			}
		} catch (Exception e) {

		}
	}

	public StringLinkedSet pathParamUrlSet = new StringLinkedSet().setMax(1000);
	public IntLinkedSet noPathParamUrlHashSet = new IntLinkedSet(1025, 1.0f).setMax(10000);
	
	private void process(Class clazz, Annotation[] an) {
		String classPath = "";
		for (int j = 0; j < an.length; j++) {
			// Only the first value of a class-level mapping is used, and a later such annotation
			// overwrites an earlier one.
			if (an[j].annotationType().getName().endsWith(".RequestMapping")) {
				String[] s = getRequestMapValue(an[j]);
				if (ArrayUtil.isEmpty(s))
					continue;
				classPath = s[0];
			}
		}
		boolean isParamedClassPath = classPath.indexOf('{') >= 0;

		Method[] m = clazz.getDeclaredMethods();
		for (int i = 0; i < m.length; i++) {
			Annotation[] methodAnno = m[i].getDeclaredAnnotations();
			if (methodAnno == null || methodAnno.length == 0)
				continue;

			for (int j = 0; j < methodAnno.length; j++) {
				// Only annotations whose type name ends in .RequestMapping are read, and only the
				// first per method. Example: class path /users with method path /{id} stores
				// /users/{id} as text, while /list stores the hash of /users/list.
				if (methodAnno[j].annotationType().getName().endsWith(".RequestMapping")) {
					String[] methodPath = getRequestMapValue(methodAnno[j]);
					for (int mi = 0; mi < methodPath.length; mi++) {
						String path = classPath + methodPath[mi];

						if (isParamedClassPath || methodPath[mi].indexOf('{') >= 0) {
							this.pathParamUrlSet.put(path);
						} else {
							this.noPathParamUrlHashSet.put(path.hashCode());
						}
					}
					break;
				}
			}
		}

	}

	private String[] getRequestMapValue(Annotation an) {
		try {
			Method valMethod = an.annotationType().getMethod("value");
			return (String[]) valMethod.invoke(an);

		} catch (Exception e) {
			return new String[0];
		}
	}
}
