/*
 * Common contract for the system CPU, process CPU, memory and swap percentage readers.
 */
package valvadex.agent.proxy.jmx;

public abstract interface PerfSysJmx {
	public float cpu();
	public float processCpu();
	public float mem();
	public float swap();
}
