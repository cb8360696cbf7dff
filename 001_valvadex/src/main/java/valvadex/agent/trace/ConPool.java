/*
 * Keeps weak references to pool objects grouped by their runtime class name, so other code can
 * enumerate a class's live instances without keeping them reachable. Each class name gets an
 * int-keyed map on first use, keyed by identity hash and capped at 20 entries.
 */
package valvadex.agent.trace;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.util.IntKeyLinkedMap;
import valvadex.util.StringKeyLinkedMap;

/**
 * ConPool 객체 참조용
 */
public class ConPool {
	static StringKeyLinkedMap<IntKeyLinkedMap<WeakReference<Object>>> pools  = new StringKeyLinkedMap<IntKeyLinkedMap<WeakReference<Object>>>() {
		protected IntKeyLinkedMap<WeakReference<Object>> create(String key) {
			return new IntKeyLinkedMap<WeakReference<Object>>().setMax(20);
		}
	};

	public static void regist(Object conPool) {
		if (conPool == null)
			return;
		// Uses the identity hash, so registering the same instance again replaces its entry
		// instead of adding a second one.
		int key = System.identityHashCode(conPool);
		pools.intern(conPool.getClass().getName()).put(key, new WeakReference<Object>(conPool));
	}

	// Enumeration static
	public final static Enumeration<WeakReference<Object>> empty = new Enumeration<WeakReference<Object>>() {
		public WeakReference<Object> nextElement() {
			return null;
		}

		public boolean hasMoreElements() {
			return false;
		}
	};

	public static Enumeration<WeakReference<Object>> getObjectEnum(String name) {
		IntKeyLinkedMap<WeakReference<Object>> pool = pools.get(name);
		if (pool != null) {
			return pool.values();
		} else
			return empty;
	}

	/**
	 * True only for the shared empty constant, not for a pool enumeration that merely has no
	 * elements.
	 */
	public static boolean isEmpty(final Object o) {
		return o == empty;
	}
}
