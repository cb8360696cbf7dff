/*
 * Samples each commons-dbcp BasicDataSource that ConPool tracks, reading its URL and its active
 * and idle counts by reflection into the caller's two maps. Each pool is keyed by a hash of its
 * URL, and that text is registered in DataTextAgent.DBC. Any exception ends the pass silently.
 */
package valvadex.agent.counter.task.ds;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.ConPool;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;

public class ApacheDbcp1 {
	static String className = "org.apache.commons.dbcp.BasicDataSource";
	static int classNameHash = HashUtil.hash(className);

	public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		try {
			Enumeration<WeakReference<Object>> it = ConPool.getObjectEnum(className);
			while (it.hasMoreElements()) {
				Object o = it.nextElement().get();
				// Pools whose URL reads as null all share the class-name hash, so their counts
				// land under one key.
				int h = classNameHash;
				String url = ReflectUtil.getString(o, "getUrl");
				if (url != null) {
					h = HashUtil.hash(url);
					DataTextAgent.DBC.add(h, url);
				} else
					DataTextAgent.DBC.add(classNameHash, className);

				int act = ReflectUtil.getInt(o, "getNumActive");
				db_num_active.add(h, act >= 0 ? act : 0);
				int idle = ReflectUtil.getInt(o, "getNumIdle");
				db_num_idle.add(h, idle >= 0 ? idle : 0);

			}
		} catch (Exception e) {
		}
	}
}
