/*
 * Reports process CPU time used since the previous tick.
 */
package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.SysJMX;

public class ProcCpu implements ICounterTask {

	private long oldCpu = 0;

	public void process(CounterPack1 p) {
		if (SysJMX.isProcessCPU() == false)
			return;

		long cpu = SysJMX.getProcessCPU();
		// The first reading only sets the baseline. Example: readings 1000 then 1500 give cputime
		// 500 on the second tick.
		if (oldCpu <= 0) {
			this.oldCpu = cpu;
			return;
		}
		long dTime = cpu - oldCpu;
		oldCpu = cpu;
		p.cputime = dTime;
	}

}
