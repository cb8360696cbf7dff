/*
 * Routes the four Lagom header-filter transform methods to their tracing visitors: server request
 * and response to HttpReqMV and HttpRespMV, client request and response to HttpReqClientMV and
 * HttpRespClientMV. A method matches by name and by a descriptor prefix covering its leading
 * parameters, so its return type and any later parameters don't matter.
 */
package valvadex.agent.asm;

import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;

class HttpLagomCV extends ClassVisitor implements Opcodes {

	private static String headerFilterTransformServerRequest = "headerFilterTransformServerRequest"; // request
	private static String headerFilterTransformServerResponse = "headerFilterTransformServerResponse";
	private static String headerFilterTransformClientRequest = "headerFilterTransformClientRequest"; // request
	private static String headerFilterTransformClientResponse = "headerFilterTransformClientResponse";

	private static String headerFilterClass = "Lcom/lightbend/lagom/javadsl/api/transport/HeaderFilter;";
	private static String responseClass = "Lcom/lightbend/lagom/javadsl/api/transport/ResponseHeader;";
	public static String requestClass = "Lcom/lightbend/lagom/javadsl/api/transport/RequestHeader;";

	/**
	 * A request transform takes a HeaderFilter then a RequestHeader; a response transform takes a
	 * HeaderFilter, ResponseHeader and RequestHeader, which in an instance method puts the two
	 * headers in slots 2 and 3, as the response visitors expect.
	 */
	private static String TARGET_REQ_SIGNATURE = "(" + headerFilterClass + requestClass + ")";

	private static String TARGET_RESP_SIGNATURE = "(" + headerFilterClass + responseClass + requestClass + ")";

	private String className;

	public HttpLagomCV(ClassVisitor cv, String className) {
		super(IASM.API, cv);
		this.className = className;
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		// A null visitor means a downstream visitor dropped the method, so there is nothing to
		// wrap.
		if (mv == null)
			return mv;
		if (headerFilterTransformServerRequest.equals(name)) {
			if (desc.startsWith(TARGET_REQ_SIGNATURE)) {
				return new HttpReqMV(access, name, desc, mv);
			}

		} else if (headerFilterTransformServerResponse.equals(name)) {
			if (desc.startsWith(TARGET_RESP_SIGNATURE)) {
				return new HttpRespMV(access, name, desc, mv);
			}

		} else if (headerFilterTransformClientRequest.equals(name)) {
			if (desc.startsWith(TARGET_REQ_SIGNATURE)) {
				return new HttpReqClientMV(access, name, desc, mv);
			}

		} else if (headerFilterTransformClientResponse.equals(name)) {
			if (desc.startsWith(TARGET_RESP_SIGNATURE)) {
				return new HttpRespClientMV(access, name, desc, mv);
			}

		}

		return mv;
	}
}
