/*
 * Reports active and idle counts for each platform MBean whose name matches type=DataSource. The
 * first call discovers those names once and caches each with its quote-stripped name key. Later
 * calls only walk that cache. Each source is keyed by a hash of its url attribute, or of the
 * cached name once url reads have failed.
 */
package valvadex.agent.counter.task.ds;

import java.lang.management.ManagementFactory;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.data.DataTextAgent;
import valvadex.util.CastUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.LinkedMap;
import valvadex.util.StringUtil;

public class Tomcat {
	protected static LinkedMap<ObjectName, String> dataSourceSet = new LinkedMap<ObjectName, String>();
	private static boolean initflag = false;

	public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		if (initflag == false) {
			try {
				Set<ObjectName> ds = server.queryNames(null, new ObjectName("*:type=DataSource,*"));
				Iterator<ObjectName> itr = ds.iterator();
				while (itr.hasNext()) {
					ObjectName o = itr.next();
					// Example: a name key of "jdbc/app" in quotes is stored as jdbc/app.
					String jndi = StringUtil.strip(o.getKeyProperty("name"), '"');
					dataSourceSet.put(o, jndi);
				}
			} catch (Exception e) {

			}
		}
		// Set even when the query threw, so discovery runs only on the first call.
		initflag = true;

		for (Enumeration<ObjectName> en = dataSourceSet.keys(); en.hasMoreElements();) {
			ObjectName oi = en.nextElement();

			try {
				String jndi = dataSourceSet.get(oi);
				try {
					// once the url attribute fails, the JNDI name is used from then on
					if (urlOk) {
						jndi = CastUtil.cString(server.getAttribute(oi, "url"));
					}
				} catch (Exception urlEx) {
					urlOk = false;
				}

				int h = HashUtil.hash(jndi);
				DataTextAgent.DBC.add(h, jndi);

				int numActive = CastUtil.cint(server.getAttribute(oi, "numActive"));
				int numIdle = CastUtil.cint(server.getAttribute(oi, "numIdle"));

				db_num_active.add(h, numActive);
				db_num_idle.add(h, numIdle);

			} catch (Exception e) {
				// Any failure reading this source drops it from the cache for good, since
				// discovery never runs again.
				dataSourceSet.remove(oi);
			}
		}

	}
	/**
	 * Shared by all sources: after one url read fails, every later lookup uses the cached name.
	 */
	static boolean urlOk = true;
}
