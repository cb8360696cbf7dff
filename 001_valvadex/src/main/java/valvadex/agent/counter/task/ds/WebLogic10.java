/*
 * Reads the JDBC data source runtime MBeans under the WebLogic JDBCServiceRuntime of the server
 * named in configuration. It adds each pool's counts keyed by a hash of its Name. NumUnavailable
 * is reported as active and NumAvailable as idle. Any JMX or cast failure abandons the rest of the
 * pass.
 */
package valvadex.agent.counter.task.ds;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Configure;
import valvadex.agent.data.DataTextAgent;
import valvadex.util.CastUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;

public class WebLogic10 {
	public static void process(IntIntMap db_num_active, IntIntMap db_num_idle) {
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			String name = Configure.getInstance().weblogic_server_name;
			// Example: with weblogic_server_name set to s1, this builds
			// com.bea:ServerRuntime=s1,Name=s1,Type=JDBCServiceRuntime.
			ObjectName svrRtime = new ObjectName(
			    "com.bea:ServerRuntime=" + name + ",Name=" + name + ",Type=JDBCServiceRuntime");
			ObjectName[] pool = (ObjectName[]) server.getAttribute(svrRtime,
			    "JDBCDataSourceRuntimeMBeans");
			if (pool == null)
				return;
			for (int x = 0; x < pool.length; x++) {
				String poolName = (String) server.getAttribute(pool[x], "Name");

				int hash = HashUtil.hash(poolName);
				DataTextAgent.DBC.add(hash, poolName);

				int active = CastUtil.cint(server.getAttribute(pool[x], "NumUnavailable"));
				int idle = CastUtil.cint(server.getAttribute(pool[x], "NumAvailable"));

				db_num_active.add(hash, active);
				db_num_idle.add(hash, idle);
			}
		} catch (Exception e) {
			return;
		}
	}
}
