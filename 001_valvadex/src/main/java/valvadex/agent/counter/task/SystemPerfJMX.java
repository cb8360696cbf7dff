/*
 * Fills host CPU, process CPU, memory and swap from a JMX reader chosen once by JVM vendor: IBM or
 * otherwise. If a call throws an Exception, the fields set before it keep their values and the
 * rest stay untouched. Core count and host IP are written outside the try block.
 */
package valvadex.agent.counter.task;

import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.proxy.jmx.PerfSysIBM;
import valvadex.agent.proxy.jmx.PerfSysJmx;
import valvadex.agent.proxy.jmx.PerfSysSun;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.SystemUtil;

public class SystemPerfJMX implements ICounterTask {

	private PerfSysJmx jmx;

	public SystemPerfJMX() {
		if (SystemUtil.IS_JAVA_IBM) {
			jmx = new PerfSysIBM();
		} else {
			jmx = new PerfSysSun();
		}
	}

	public void process(CounterPack1 p) {
		try {
			p.cpu = jmx.cpu();
			p.cpu_proc = jmx.processCpu();
			p.mem = jmx.mem();
			p.swap = jmx.swap();
		} catch (Exception e) {

		}
		p.cpu_cores = Runtime.getRuntime().availableProcessors();
		p.host_ip = SecurityMaster.getInstance().IP;
	}

	private void clear(CounterPack1 p) {
		p.cpu = 0.0f;
		p.cpu_sys = 0.0f;
		p.cpu_usr = 0.0f;
		p.cpu_wait = 0.0f;
		p.cpu_steal = 0;
		p.cpu_irq = 0;
		p.cpu_proc = 0;
		p.disk = 0.0f;
		p.mem = 0.0f;
		p.swap = 0.0f;
		p.netstat = null;
		p.proc_fd = 0;
	}

}
