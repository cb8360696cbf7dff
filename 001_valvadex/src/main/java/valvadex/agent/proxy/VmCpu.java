package valvadex.agent.proxy;

/**
 * System CPU usage in percent, filled by the sigar extension.
 */
public class VmCpu {
	public float cpu;
	public float sys;
	public float usr;
	public float wait;
	public float steal;
	public float irq;
}
