package valvadex.lang.pack;

/**
 * TCP connection counts by state. fin_w holds FIN_WAIT1 and FIN_WAIT2 together.
 */
public class NETSTAT {
	public int est;
	public int fin_w;
	public int tim_w;
	public int clo_w;

	@Override
	public String toString() {
		return "NETSTAT [est=" + est + ", fin_w=" + fin_w + ", tim_w=" + tim_w + ", clo_w=" + clo_w + "]";
	}
}
