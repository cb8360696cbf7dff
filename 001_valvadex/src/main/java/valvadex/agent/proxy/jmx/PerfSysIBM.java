/*
 * Reports system CPU and memory use as percentages from the platform OperatingSystemMXBean,
 * finding the physical-memory getters by reflection on the bean's runtime class. The constructor
 * sets isOk and isMemOk. Each metric method checks its flag first and clears it on the first
 * exception, so later calls return 0 without retrying. processCpu and swap always return 0.
 */
package valvadex.agent.proxy.jmx;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

import valvadex.agent.Logger;
import valvadex.util.CastUtil;

public class PerfSysIBM implements PerfSysJmx {
	OperatingSystemMXBean bean;
	boolean isOk;
	boolean isMemOk;
	/**
	 * Stays 1 if getAvailableProcessors throws after isOk is already true, so cpu then divides by
	 * 1.
	 */
	int cores = 1;
	Method getTotalPhysicalMemory;
	Method getFreePhysicalMemorySize;

	public PerfSysIBM() {
		try {
			this.bean = ManagementFactory.getOperatingSystemMXBean();
			this.isOk = true;
			this.cores = bean.getAvailableProcessors();
			
			try {
				// getMethod finds only public methods; a NoSuchMethodException leaves isMemOk
				// false, so mem returns 0.
				getTotalPhysicalMemory = bean.getClass().getMethod("getTotalPhysicalMemory");
				getFreePhysicalMemorySize = bean.getClass().getMethod("getFreePhysicalMemorySize");
				this.isMemOk = true;
			} catch (Exception e) {
				Logger.println("PerfSysIBM", e);
				getTotalPhysicalMemory = null;
				getFreePhysicalMemorySize = null;
			}
			Logger.println("IBM JDK NO SIGAR CORE=" + cores, true);
		} catch (Throwable t) {
			Logger.info("PerfSysIBM " + t.getMessage());
		}
	}

	public float cpu() {
		if (!isOk)
			return 0.0f;
		try {
			// Load average per core as a percent, e.g. load 2.0 on 4 cores gives 50. A negative load
			// is unavailable and gives 0.
			return (float) Math.max(0, bean.getSystemLoadAverage()) * 100 / cores;
		} catch (Exception e) {
			isOk = false;
			return 0.0f;
		}
	}
	public float processCpu() {
		return 0.0f;
	}
	public float mem() {
		if (!isMemOk)
			return 0.0f;

		try {
			long t = CastUtil.clong(getTotalPhysicalMemory.invoke(bean, null));
			// A zero total turns memory readings off, which also keeps the division below from
			// using zero; e.g. total 8 GB, free 2 GB gives (8-2)*100/8 = 75.
			if (t == 0) {
				isMemOk = false;
				return 0.0f;
			}
			long f = CastUtil.clong(getFreePhysicalMemorySize.invoke(bean, null));
			return (t-f) * 100.0f / t;
		} catch (Exception e) {
			isMemOk = false;
			return 0.0f;
		}

	}
	public float swap() {
		return 0.0f;
	}

}
