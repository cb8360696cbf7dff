/*
 * Runs an endless console monitor that samples whole-machine CPU, this JVM's own CPU, memory and
 * disk usage of the current directory through the ISigar proxy every 3 seconds, and prints each
 * sample as one time-stamped, tab-separated row. Configuration is pointed at the jar's directory
 * and awaited before the proxy is created.
 */
package valvadex.agent.test;

import valvadex.agent.Configure;
import valvadex.agent.boot.AgentBoot;
import valvadex.agent.proxy.ISigar;
import valvadex.agent.proxy.SigarFactory;
import valvadex.agent.proxy.VmCpu;
import valvadex.agent.util.CpuProfile;
import valvadex.util.DateUtil;
import valvadex.util.FormatUtil;
import valvadex.util.JarUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;
import valvadex.util.logo.Logo;

public class ResMon {

	public static void main(String[] args) {
		String home = JarUtil.getJarLocation(AgentBoot.class);
		System.setProperty("valvadex.home", home);
		// valvadex.home is set before the first Configure.getInstance() so configuration starts with
		// the jar's directory already known.
		Configure.getInstance().waitForInit();

		System.setProperty("valvadex.logo", "valvadex.logo");
		Logo.print();

		ISigar sigar = SigarFactory.create();
		CpuProfile.getInstance();

		long x = 0;
		while (true) {
			VmCpu vc = sigar.cpu();
			float cpu = vc.cpu;
			float cpu_proc = sigar.cpuProc(SysJMX.getProcessPID());

			float disk = sigar.disk(".");

			float mem = sigar.mem();
			sigar.swap();

			// x is post-incremented from 0, so the column header prints before rows 0, 10, 20 and
			// so on.
			if (x++ % 10 == 0) {
				System.out.println("       cpu\tpcpu\tmem\tdisk");
			}
			System.out.println(DateUtil.hhmmss(System.currentTimeMillis()) + " " + toStr(cpu) + "\t" + toStr(cpu_proc) + "\t" + toStr(mem) + "\t" + toStr(disk));
			ThreadUtil.sleep(3000);
		}
	}

	private static String toStr(float f) {
		return FormatUtil.print(f, "#,##0.0#");
	}
}
