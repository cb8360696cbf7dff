/*
 * System metrics contract; SigarFactory.dummy returns zeros, a fixed VmCpu and a null netstat.
 */
package valvadex.agent.proxy;

import valvadex.lang.pack.NETSTAT;

public interface ISigar {
	public VmCpu cpu();

	public float mem();

	public float swap();

	public float disk(String drive);

	public float cpuProc(int pid);

	public NETSTAT netstat();

	public int procfd();
}
