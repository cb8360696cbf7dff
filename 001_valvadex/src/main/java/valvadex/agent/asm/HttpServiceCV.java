/*
 * Picks the servlet and filter entry methods of a class, logs each match, and wraps it in
 * HttpServiceMV, naming the TraceMain start method to call.
 */
package valvadex.agent.asm;

import valvadex.agent.Logger;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * service(ServletRequest,ServletResponse) of a servlet and doFilter(ServletRequest,ServletResponse,...)
 * of a filter or filter chain open the HTTP transaction.
 */
class HttpServiceCV extends ClassVisitor implements Opcodes {
	private static final String REQ_RES = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;";

	public String className;

	public HttpServiceCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
		this.className = className;
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// Abstract methods have no code to wrap, and static ones do not hold request and response
		// in slots 1 and 2, which HttpServiceMV loads.
		if (mv == null || (access & (ACC_STATIC | ACC_ABSTRACT)) != 0)
			return mv;
		if (!desc.startsWith(REQ_RES) || !desc.endsWith(")V"))
			return mv;
		// service must take exactly the two parameters; doFilter may take more after them, such as
		// a FilterChain.
		if ("service".equals(name) && desc.equals(REQ_RES + ")V")) {
			Logger.println("WA101", "http service: " + className + "." + name + desc);
			return new HttpServiceMV(access, desc, mv, "startHttpService");
		}
		if ("doFilter".equals(name)) {
			Logger.println("WA101", "http filter: " + className + "." + name + desc);
			return new HttpServiceMV(access, desc, mv, "startHttpFilter");
		}
		return mv;
	}
}
