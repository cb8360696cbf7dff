/*
 * Totals active and idle connections across every HikariPool instance ConPool tracks and adds the
 * two sums under one key, the hash of the pool class name. When nothing is tracked it returns
 * before registering text or touching the maps. Any exception aborts silently.
 */
package valvadex.agent.counter.task.ds;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.ConPool;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;

public class HikariPool240 {
	static String className = "com.zaxxer.hikari.pool.HikariPool";
	static int classNameHash = HashUtil.hash(className);

	public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		try {
			Enumeration<WeakReference<Object>> it = ConPool.getObjectEnum(className);
			if (ConPool.isEmpty(it))
				return;

			DataTextAgent.DBC.add(classNameHash, className);
			int numAct = 0;
			int numIdle = 0;
			while (it.hasMoreElements()) {
				Object o = it.nextElement().get();
				int act = ReflectUtil.getInt(o, "getActiveConnections");
				// Negative readings are skipped rather than added. For example, readings of 3 and
				// -1 from two pools give a total of 3.
				if (act >= 0)
					numAct += act;
				int idle = ReflectUtil.getInt(o, "getIdleConnections");
				if (idle >= 0)
					numIdle += idle;

			}

			db_num_active.add(classNameHash, numAct);
			db_num_idle.add(classNameHash, numIdle);

		} catch (Exception e) {
		}
	}
}
