package valvadex.agent.counter.task.ds;

import java.lang.reflect.Method;

/**
 * Calls a public no-arg getter on a pool object of the application.
 */
class ReflectUtil {

	/**
	 * Returns -1 on any failure, also when target is null (a collected pool).
	 */
	static int getInt(Object target, String noArgMethod) {
		try {
			return ((Number) invoke(target, noArgMethod)).intValue();
		} catch (Throwable t) {
			return -1;
		}
	}

	/**
	 * Returns null on any failure.
	 */
	static String getString(Object target, String noArgMethod) {
		try {
			Object o = invoke(target, noArgMethod);
			return o == null ? null : o.toString();
		} catch (Throwable t) {
			return null;
		}
	}

	private static Object invoke(Object target, String name) throws Exception {
		Method m = target.getClass().getMethod(name);
		// the method may be declared on a non-public class of the pool library
		m.setAccessible(true);
		return m.invoke(target);
	}
}
