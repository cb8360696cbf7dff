/*
 * Chooses which HTTP client classes get an HttpcExtCV. The candidates come from two sources: a
 * fixed map of JDK, Apache HttpClient and Spring request classes to the methods to hook, and a
 * list of patterns read from hook_httpc_patterns. reserved hands both sources to the ReservedSet,
 * and transform checks the map first and then each pattern in turn. The first hit decides which
 * method set the wrapper gets.
 */
package valvadex.agent.asm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.ClassDesc;
import valvadex.agent.Configure;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * The HTTP client calls that HttpcTraceHelper has a helper for, plus hook_httpc_patterns (those
 * are traced by ForDefault).
 */
public class HttpcASM implements IASM, Opcodes {
	/**
	 * Parameter part of the descriptor with no return type, shared by the three Spring request
	 * classes below.
	 */
	private static final String SPRING_EXEC = "executeInternal(Lorg/springframework/http/HttpHeaders;[B)";

	/**
	 * Built from hook_httpc_patterns when the instance is created; each HookingSet pairs a class
	 * matcher (classMatch) with the methods to hook in the classes it accepts.
	 */
	private List<HookingSet> target = HookingSet.getHookingMethodSet(Configure.getInstance().hook_httpc_patterns);
	/**
	 * Maps an exact slash-form class name to the methods hooked in it; only the constructor fills
	 * it.
	 */
	private Map<String, HookingSet> reserved = new HashMap<String, HookingSet>();

	public HttpcASM() {
		// Three entries for one class: connect()V is a full descriptor, while the two stream
		// getters give only name and parameters.
		AsmUtil.add(reserved, "sun/net/www/protocol/http/HttpURLConnection", "connect()V");
		AsmUtil.add(reserved, "sun/net/www/protocol/http/HttpURLConnection", "getInputStream()");
		AsmUtil.add(reserved, "sun/net/www/protocol/http/HttpURLConnection", "getOutputStream()");
		// commons-httpclient 3
		AsmUtil.add(reserved, "org/apache/commons/httpclient/HttpClient",
				"executeMethod(Lorg/apache/commons/httpclient/HostConfiguration;Lorg/apache/commons/httpclient/HttpMethod;Lorg/apache/commons/httpclient/HttpState;)");
		// httpclient 4.3 and later
		AsmUtil.add(reserved, "org/apache/http/impl/client/InternalHttpClient",
				"doExecute(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)");
		// httpclient 4.0 to 4.2 (execute), 4.3 deprecated client (doExecute)
		AsmUtil.add(reserved, "org/apache/http/impl/client/AbstractHttpClient",
				"execute(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)");
		AsmUtil.add(reserved, "org/apache/http/impl/client/AbstractHttpClient",
				"doExecute(Lorg/apache/http/HttpHost;Lorg/apache/http/HttpRequest;Lorg/apache/http/protocol/HttpContext;)");
		// Spring client requests, (HttpHeaders, byte[]) in the buffering ones
		AsmUtil.add(reserved, "org/springframework/http/client/SimpleBufferingClientHttpRequest", SPRING_EXEC);
		AsmUtil.add(reserved, "org/springframework/http/client/HttpComponentsClientHttpRequest", SPRING_EXEC);
		AsmUtil.add(reserved, "org/springframework/http/client/OkHttp3ClientHttpRequest", SPRING_EXEC);
	}

	public void reserved(ReservedSet classSet) {
		// Exact names go in as one key set; patterns are added one by one because ReservedSet
		// keeps them as a list of StrMatch.
		classSet.addClass(reserved.keySet());
		for (int i = 0; i < target.size(); i++) {
			classSet.addMatch(target.get(i).classMatch);
		}
	}

	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		// An exact entry wins over every pattern, so a reserved class that a configured pattern
		// also accepts is hooked only with its reserved method set, for example InternalHttpClient
		// with doExecute alone.
		HookingSet mset = reserved.get(className);
		if (mset != null) {
			return new HttpcExtCV(cv, mset, className);
		}
		// Patterns are tried in list order and the first that accepts the name decides; later
		// method sets are not merged in.
		for (int i = 0; i < target.size(); i++) {
			mset = target.get(i);
			if (mset.classMatch.include(className)) {
				return new HttpcExtCV(cv, mset, className);
			}
		}
		// No match: the class passes through with its bytecode unchanged.
		return cv;
	}
}
