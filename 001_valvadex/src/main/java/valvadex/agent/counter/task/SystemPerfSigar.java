/*
 * Fills host and process CPU figures each tick from the ISigar built by SigarFactory. Outside mini
 * mode it also fills disk, memory and swap, plus netstat and open file descriptors when those are
 * enabled. Disk usage for "." goes through a DeferedRun built with 300000 and a default of 0f.
 */
package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.proxy.ISigar;
import valvadex.agent.proxy.SigarFactory;
import valvadex.agent.proxy.VmCpu;
import valvadex.agent.util.CpuProfile;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.DeferedRun;
import valvadex.util.SysJMX;

public class SystemPerfSigar implements ICounterTask {

	private ISigar sigar;


	public SystemPerfSigar() {
		this.sigar = SigarFactory.create();
		// Only obtains the CpuProfile singleton; the instance is not kept.
		CpuProfile.getInstance();
	}
	
	private DeferedRun<Float> disk = new DeferedRun<Float>(new DeferedRun.Exec<Float>() {
		public Float call() {
			return sigar.disk(".");
		}
	},300000,0f);

	public void process(CounterPack1 p) {
		// With no sigar, nothing is written, not even core count or host IP.
		if (sigar == null)
			return;

		VmCpu vc = sigar.cpu();
		p.cpu = vc.cpu;
		p.cpu_sys = vc.sys;
		p.cpu_usr = vc.usr;
		p.cpu_wait = vc.wait;
		p.cpu_steal = vc.steal;
		p.cpu_irq = vc.irq;
		p.cpu_proc = sigar.cpuProc(SysJMX.getProcessPID());

		Configure conf = Configure.getInstance();
		if (conf.mini_enabled == false) {
			p.disk = disk.call();
			p.mem = sigar.mem();
			p.swap = sigar.swap();
			if (conf.counter_netstat_enabled)
				p.netstat = sigar.netstat();
			if (conf.counter_procfd_enabled)
				p.proc_fd = sigar.procfd();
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
