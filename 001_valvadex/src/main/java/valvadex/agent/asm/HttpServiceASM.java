/*
 * Wraps servlet-related classes with HttpServiceCV while _hook_serivce_enabled is set. A class
 * qualifies if it is in servlets (configured hook_httpservlet_classes plus HttpServlet, Tomcat's
 * FilterBase and ApplicationFilterChain, and WebLogic's JspBase), if its direct superclass is
 * HttpServlet, or if it lists javax/servlet/Filter among its interfaces. reserved reports the
 * servlet set and the Filter interface.
 */
package valvadex.agent.asm;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class HttpServiceASM implements IASM, Opcodes {
	public HashSet<String> servlets = HookingSet.getHookingClassSet(Configure.getInstance().hook_httpservlet_classes);
	public HashSet<String> filters = new HashSet<String>();

	/* 명시적으로 추가돼야 하는 것들. */
	public static final String httpServlet = "javax/servlet/http/HttpServlet";
	
	public HttpServiceASM() {
		/* 명시적으로 추가돼야 하는 것들. */
		servlets.add(httpServlet);
		servlets.add("org/apache/catalina/filters/FilterBase");
        //weblogic
        servlets.add("weblogic/servlet/jsp/JspBase");

        //tomcat
	    servlets.add("org/apache/catalina/core/ApplicationFilterChain");

		filters.add("javax/servlet/Filter");
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(servlets);
		classSet.addInterface("javax/servlet/Filter");
	}

	public ClassVisitor transform(ClassVisitor cv, String className, final ClassDesc classDesc) {
		if (!Configure.getInstance()._hook_serivce_enabled)
			return cv;

		// 모든 Servlet (HttpServlet 및 상속)
		if (servlets.contains(className))
			return new HttpServiceCV(cv, className);
		// 사용자 Servlet (HttpServlet 만 상속)
		if (httpServlet.equals(classDesc.superName)) {
			return new HttpServiceCV(cv, className);
		}

		// filter
		for (int i = 0; i < classDesc.interfaces.length; i++) {
			if (filters.contains(classDesc.interfaces[i])) {
				return new HttpServiceCV(cv, className);
			}
		}

		return cv;
	}
}
