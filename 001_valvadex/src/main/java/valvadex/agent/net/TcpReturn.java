package valvadex.agent.net;

/**
 * One frame read from the server. data is null when nothing was read.
 */
public class TcpReturn {
	public byte code;
	public int transfer_key;
	public byte[] data;
}
