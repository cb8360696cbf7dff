/*
 * Reads per-thread CPU time and allocation, process CPU time, PID, host, uptime and user name from
 * the platform management beans. The thread bean, its CPU-time support flag and the two reflected
 * com.sun.management methods are resolved once, when the class loads. The CPU and allocation
 * readers return 0 whenever their source is unsupported, absent or fails, so callers never see -1
 * or an exception.
 */
package valvadex.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;

/**
 * JVM figures from the management beans. The com.sun.management extras are reached by
 * reflection and give 0 where the JVM lacks them.
 */
public class SysJMX {
	private static final ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
	private static final boolean threadCpu = tmx.isThreadCpuTimeSupported();
	private static final Method allocBytes = method("com.sun.management.ThreadMXBean", "getThreadAllocatedBytes", long.class);
	private static final Method processCpu = method("com.sun.management.OperatingSystemMXBean", "getProcessCpuTime");
	private static int pid = -1;

	/**
	 * Any failure to find the class or method yields null, such as on a JVM without
	 * com.sun.management, and the callers check for null before invoking.
	 */
	private static Method method(String cls, String name, Class... args) {
		try {
			return Class.forName(cls).getMethod(name, args);
		} catch (Throwable t) {
			return null;
		}
	}

	public static long getCurrentThreadCPU() {
		return getCurrentThreadCPUnano() / 1000000L;
	}

	public static long getCurrentThreadCPUnano() {
		// getCurrentThreadCpuTime returns -1 when measurement is disabled, and the clamp turns
		// that into 0.
		return threadCpu ? Math.max(0, tmx.getCurrentThreadCpuTime()) : 0;
	}

	public static long getThreadCPU(long tid) {
		// Nanoseconds become milliseconds after clamping, so 2,500,000 ns gives 2, and a dead
		// thread's -1 gives 0.
		return threadCpu ? Math.max(0, tmx.getThreadCpuTime(tid)) / 1000000L : 0;
	}

	public static long getThreadCpuTime(long tid) {
		return getThreadCPU(tid);
	}

	public static long getCurrentThreadAllocBytes() {
		return getThreadAllocBytes(Thread.currentThread().getId());
	}

	public static long getThreadAllocBytes(long tid) {
		if (allocBytes == null)
			return 0;
		try {
			// The method is invoked on the standard bean; if that bean is not the com.sun subtype,
			// the invoke throws and 0 is returned.
			return Math.max(0, ((Long) allocBytes.invoke(tmx, tid)).longValue());
		} catch (Throwable t) {
			return 0;
		}
	}

	// RuntimeMXBean name is "pid@host"
	public static synchronized int getProcessPID() {
		// The PID is parsed once and cached; for "4312@web1" the text before '@' gives 4312. A
		// failed parse caches 0, which is not below 0, so it is never retried.
		if (pid < 0) {
			String name = ManagementFactory.getRuntimeMXBean().getName();
			int x = name.indexOf('@');
			try {
				pid = Integer.parseInt(x > 0 ? name.substring(0, x) : name);
			} catch (Exception e) {
				pid = 0;
			}
		}
		return pid;
	}

	public static String getHostName() {
		String name = ManagementFactory.getRuntimeMXBean().getName();
		// With no '@' present, indexOf gives -1, so the whole name is returned.
		return name.substring(name.indexOf('@') + 1);
	}

	public static long getUptime() {
		return ManagementFactory.getRuntimeMXBean().getUptime();
	}

	public static String getUserName() {
		return System.getProperty("user.name");
	}

	public static boolean isProcessCPU() {
		return processCpu != null && processCpu.getDeclaringClass().isInstance(ManagementFactory.getOperatingSystemMXBean());
	}

	// cumulative process CPU in ms
	public static long getProcessCPU() {
		if (processCpu == null)
			return 0;
		try {
			return ((Long) processCpu.invoke(ManagementFactory.getOperatingSystemMXBean())).longValue() / 1000000L;
		} catch (Throwable t) {
			return 0;
		}
	}
}
