/*
 * Registers Jasper's JspServlet for hooking and wraps it with JspServletCV; every other class
 * passes through unchanged.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * Jasper's JspServlet.serviceJspFile(req, res, jspUri, precompile) adds a JSP message step.
 */
public class JspServletASM implements IASM, Opcodes {
	private Map<String, HookingSet> reserved = new HashMap<String, HookingSet>();

	public JspServletASM() {
		// Only a method name is given, with no descriptor; HookingSet.isA in JspServletCV decides
		// which methods match.
		AsmUtil.add(reserved, "org/apache/jasper/servlet/JspServlet", "serviceJspFile");
	}

	public void reserved(ReservedSet classSet) {
		classSet.addClass(reserved.keySet());
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// Exact name lookup; null means the class is not JspServlet and is returned as is.
		HookingSet mset = reserved.get(className);
		if (mset != null) {
			return new JspServletCV(cv, mset, className);
		}
		return cv;
	}
}
