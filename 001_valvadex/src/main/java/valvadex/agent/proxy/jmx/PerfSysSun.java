/*
 * Reads the same percentages through the com.sun.management extension of OperatingSystemMXBean,
 * calling the bean directly. The constructor probes each reading once and sets a flag for each
 * group. cpu and processCpu share isSunProcJmx, so a failed process-load probe also silences
 * system CPU. A failure in cpu, processCpu or mem clears that flag, and later calls return 0.
 */
package valvadex.agent.proxy.jmx;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

import valvadex.agent.Logger;

public class PerfSysSun implements PerfSysJmx {
	com.sun.management.OperatingSystemMXBean bean;

	boolean isSunJmx;
	boolean isSunProcJmx;
	boolean isSunMemJmx;
	boolean isSunSwapJmx;
	int cores = 1;

	public PerfSysSun() {
		try {
			// On a JVM whose bean lacks the extension, the cast throws and the outer catch leaves
			// every flag false.
			this.bean = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			this.isSunJmx = true;
			this.cores = bean.getAvailableProcessors();

			try {
				// getProcessCpuLoad returns a negative value when unavailable, so only a
				// nonnegative first reading turns it on.
				this.isSunProcJmx = bean.getProcessCpuLoad() >= 0.00d;
			} catch (Exception e) {
				Logger.println("PerfSysSun", e.getMessage());
			}
			try {
				this.isSunMemJmx = (bean.getTotalPhysicalMemorySize() > 0);
				this.isSunSwapJmx = (bean.getTotalSwapSpaceSize() > 0);
			} catch (Exception e) {
				Logger.println("PerfSysSun", e.getMessage());
			}
		} catch (Throwable t) {
			Logger.println("PerfSysSun", t.getMessage());
		}
	}

	public float cpu() {
		if (!this.isSunProcJmx) {
			return 0.0f;
		}
		try {
			// e.g. load average 3.0 on 6 cores gives 50. A negative load is unavailable and gives 0.
			return (float) Math.max(0, bean.getSystemLoadAverage()) * 100 / cores;
		} catch (Exception e) {
			isSunProcJmx = false;
			return 0.0f;
		}
	}

	public float processCpu() {
		if (!this.isSunProcJmx) {
			return 0.0f;
		}
		try {
			// The load is a fraction from 0.0 to 1.0, e.g. 0.25 becomes 25.
			return (float) bean.getProcessCpuLoad() * 100;
		} catch (Exception e) {
			isSunProcJmx = false;
			return 0.0f;
		}
	}

	public float mem() {
		if (!this.isSunMemJmx) {
			return 0.0f;
		}

		try {
			long t = bean.getTotalPhysicalMemorySize();
			long f = bean.getFreePhysicalMemorySize();
			return (t - f) * 100.0f / t;
		} catch (Exception e) {
			isSunMemJmx = false;
			return 0.0f;
		}
	}

	public float swap() {
		if (!this.isSunSwapJmx) {
			return 0.0f;
		}
		// Unlike mem, no catch here, so a bean exception reaches the caller; e.g. 4 GB total, 1 GB
		// free gives 75.
		long t = bean.getTotalSwapSpaceSize();
		long f = bean.getFreeSwapSpaceSize();
		return (t - f) * 100.0f / t;
	}

	public static void main(String[] args) {
		java.lang.management.OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
		((com.sun.management.OperatingSystemMXBean) bean).getProcessCpuLoad();
	}

}
