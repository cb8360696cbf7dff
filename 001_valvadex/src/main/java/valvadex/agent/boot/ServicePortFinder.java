/*
 * Picks an MBean query by server type and returns the first positive port it finds. Tomcat and
 * Spring Boot scan the connectors; the other known types read one attribute from the names that a
 * fixed pattern matches. Any exception is logged under WA139 and turned into 0.
 */
package valvadex.agent.boot;

import java.lang.management.ManagementFactory;
import java.util.Iterator;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import valvadex.agent.Logger;
import valvadex.util.CastUtil;

/**
 * Finds the HTTP port from the server's MBeans. 0 = not found (yet), -1 = this type has no known
 * source.
 */
public class ServicePortFinder {
	public static int search(int javaType) {
		try {
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			switch (javaType) {
			case JavaTypeEnum.TOMCAT:
			case JavaTypeEnum.SPRINGBOOT:
				return connector(mbs);
			case JavaTypeEnum.RESIN:
				return first(mbs, "resin:type=Port,*", "Port");
			case JavaTypeEnum.JBOSS:
				return first(mbs, "jboss.as:socket-binding-group=*,socket-binding=http", "boundPort");
			case JavaTypeEnum.WEBLOGIC:
				return first(mbs, "com.bea:Type=ServerRuntime,*", "ListenPort");
			default:
				return -1;
			}
		} catch (Throwable t) {
			Logger.println("WA139", "port search " + t);
			return 0;
		}
	}

	/**
	 * Tomcat, standalone (Catalina) or embedded (Tomcat): the first connector that is not AJP.
	 */
	private static int connector(MBeanServer mbs) throws Exception {
		// The * domain matches connectors registered under any domain, so both the standalone and
		// the embedded layout are caught by one query.
		Iterator<ObjectName> it = mbs.queryNames(new ObjectName("*:type=Connector,*"), null).iterator();
		while (it.hasNext()) {
			ObjectName name = it.next();
			// String.valueOf turns a missing protocol into "null", so such a connector is not
			// skipped and its port is still read.
			if (String.valueOf(mbs.getAttribute(name, "protocol")).toUpperCase().indexOf("AJP") >= 0)
				continue;
			int port = CastUtil.cint(mbs.getAttribute(name, "port"));
			if (port > 0)
				return port;
		}
		return 0;
	}

	private static int first(MBeanServer mbs, String pattern, String attr) throws Exception {
		// queryNames returns a Set, so when several names match, which port wins is not fixed.
		Iterator<ObjectName> it = mbs.queryNames(new ObjectName(pattern), null).iterator();
		while (it.hasNext()) {
			int port = CastUtil.cint(mbs.getAttribute(it.next(), attr));
			if (port > 0)
				return port;
		}
		return 0;
	}
}
