/*
 * Reports host and process resource figures through the ISigar interface using the Sigar native
 * library: a CPU breakdown, per-process CPU share, disk, swap and memory usage percentages, TCP
 * connection-state counts and the open file-descriptor count of this process. A static initializer
 * builds one Sigar wrapped in a SigarProxyCache, which all instances share. If that fails, sigar
 * stays null and the error flags are set. Each method turns any failure into an empty or zero
 * result instead of throwing.
 */
package valvadex.xtra.sigar;

import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.FileSystemUsage;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.NetStat;
import org.hyperic.sigar.ProcCpu;
import org.hyperic.sigar.ProcFd;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.SigarProxy;
import org.hyperic.sigar.SigarProxyCache;
import org.hyperic.sigar.Swap;

import valvadex.agent.proxy.ISigar;
import valvadex.agent.proxy.VmCpu;
import valvadex.lang.pack.NETSTAT;
import valvadex.util.DeferedRun;
import valvadex.util.SysJMX;

public class SigarMain implements ISigar {

    /**
     * Cache lifetime in milliseconds given to SigarProxyCache, so repeated queries within five
     * seconds can be answered from the cache.
     */
    static int SLEEP_TIME = 5 * 1000;
    static Sigar sigarImpl;
    static SigarProxy sigar;

    /**
     * These flags are never cleared, so cpu and cpuProc stop querying after their first failure,
     * or from the start if initialization failed.
     */
    private static boolean err_cpu;
    private static boolean err_pcpu;

    static {
        try {
            sigarImpl = new Sigar();
            sigar = SigarProxyCache.newInstance(sigarImpl, SLEEP_TIME);
            err_cpu = false;
            err_pcpu = false;
        } catch (Throwable t) {
            err_cpu = true;
            err_pcpu = true;
            System.out.println(t);
        }
    }

    public VmCpu cpu() {
        VmCpu vc = new VmCpu();
        try {
            if (err_cpu)
                return vc;
            CpuPerc cpuPerc = sigar.getCpuPerc();
            // Busy share is derived from idle, e.g. idle 0.25 gives (1 - 0.25) * 100 = 75.
            vc.cpu = (float) ((1 - cpuPerc.getIdle()) * 100.0D);
            vc.sys = (float) cpuPerc.getSys() * 100;
            vc.usr = (float) cpuPerc.getUser() * 100;
            vc.wait = (float) cpuPerc.getWait() * 100;
            vc.steal = (float) cpuPerc.getStolen() * 100;
            vc.irq = (float) cpuPerc.getSoftIrq() * 100;
        } catch (Throwable t) {
            err_cpu = true;
        }
        return vc;
    }

    public float cpuProc(int pid) {
        try {
            if (err_pcpu) {
                return 0;
            }

            // A zero core count returns 0 before it can be used as a divisor below.
            int cpuCores = sigar.getCpuList().length;
            if (cpuCores <= 0)
                return 0;

            ProcCpu cpu = sigar.getProcCpu(pid);
            // Dividing by the core count spreads the process figure over the whole machine, e.g.
            // getPercent 1.6 on 4 cores gives 1.6 * 100 / 4 = 40.
            return (float) (cpu.getPercent() * 100.0D / cpuCores);

        } catch (Throwable t) {
            err_pcpu = true;
            return 0;
        }
    }

    public float disk(String dir) {
        try {
            if (sigar == null)
                return 0;

            FileSystemUsage fileSystemUsage = sigar.getFileSystemUsage(dir);
            if (fileSystemUsage == null)
                return 0;

            try {
                // Refills the object straight from sigarImpl rather than the cache. On failure the
                // values already held are used.
                fileSystemUsage.gather(sigarImpl, dir);
            } catch (SigarException e) {
            }
            long tot = fileSystemUsage.getTotal();
            long used = fileSystemUsage.getUsed();

            // Integer division truncates before the result becomes a float, e.g. used 333 of total
            // 1000 gives 33, and a zero total gives 0.
            return tot == 0 ? 0 : used * 100 / tot;
        } catch (Throwable e) {
            return 0;
        }
    }

    public float swap() {
        try {
            if (sigar == null)
                return 0;

            Swap m = sigar.getSwap();
            m.gather(sigarImpl);
            long tot = m.getTotal();
            long used = m.getUsed();

            return tot == 0 ? 0 : used * 100 / tot;
        } catch (Throwable e) {
            return 0;
        }
    }

    public float mem() {
        try {
            if (sigar == null)
                return 0;

            Mem m = sigar.getMem();
            m.gather(sigarImpl);
            long tot = m.getTotal();
            // Uses getActualUsed, not getUsed, as the used amount.
            long used = m.getActualUsed();

            return tot == 0 ? 0 : used * 100 / tot;
        } catch (Throwable e) {
            return 0;
        }
    }

    private DeferedRun<NETSTAT> deferedNetStat = new DeferedRun<NETSTAT>(new DeferedRun.Exec<NETSTAT>() {
        public NETSTAT call() {
            NETSTAT out = new NETSTAT();
            if (sigar == null)
                return out;
            try {
                NetStat net = sigar.getNetStat();
                out.clo_w = net.getTcpCloseWait();
                out.fin_w = net.getTcpFinWait1();
                // Both FIN_WAIT states are summed into one counter.
                out.fin_w += net.getTcpFinWait2();
                out.tim_w = net.getTcpTimeWait();
                out.est = net.getTcpEstablished();
            } catch (Throwable e) {
            }
            return out;
        }
    }, 9000, null);

    public NETSTAT netstat() {
        return deferedNetStat.call();
    }

    private DeferedRun<Integer> deferedProcFd = new DeferedRun<Integer>(new DeferedRun.Exec<Integer>() {
        // The pid is read once, when this wrapper is built.
        private int pid = SysJMX.getProcessPID();
        private boolean fd_enabled = true;

        public Integer call() {
            if (!fd_enabled)
                return 0;

            try {
                ProcFd fd = sigar.getProcFd(pid);
                long n = fd.getTotal();
                // Clamps at Integer.MAX_VALUE so the cast cannot wrap to a negative count.
                return n > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) n;
            } catch (Throwable t) {
                // stop querying the fd count after the first failure
                fd_enabled = false;
            }
            return 0;
        }
    }, 9000, null);

    /**
     * Gives 0 once the lookup has failed, including when sigar is null.
     */
    public int procfd() {
        return deferedProcFd.call();
    }

}
