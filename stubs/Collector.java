/*
 * A stand-in for the collector, which checks licences. It refuses every licence.
 *
 * Run: java stubs/Collector.java <port>
 * It listens on the loopback address, reads the agent's hello frame
 *   byte ver | byte flag | long pcode | int oid | int trkey | int len | len bytes payload
 * (payload: text "hello", text object name, int IP; encrypted unless flag is -3 with trkey 0),
 * prints what it read and answers with an empty key, which the agent takes as a refusal.
 * Numbers are big-endian; a text is a decimal length then UTF-8 bytes, where a decimal is a byte n
 * followed by n bytes of a sign-extended value.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Collector {
	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("listening " + server.getLocalPort());
		while (true) {
			Socket s = server.accept();
			try {
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte ver = in.readByte();
				byte flag = in.readByte();
				long pcode = in.readLong();
				int oid = in.readInt();
				int trkey = in.readInt();
				byte[] payload = new byte[in.readInt()];
				in.readFully(payload);
				StringBuilder sb = new StringBuilder("hello ver=" + ver + " flag=" + flag + " pcode=" + pcode + " oid=" + oid
						+ " trkey=" + trkey + " len=" + payload.length);
				if (flag == -3 && trkey == 0) {
					DataInputStream p = new DataInputStream(new java.io.ByteArrayInputStream(payload));
					sb.append(" text=").append(readText(p)).append(" oname=").append(readText(p));
					int ip = p.readInt();
					sb.append(" ip=").append(ip >>> 24).append('.').append((ip >> 16) & 255).append('.')
							.append((ip >> 8) & 255).append('.').append(ip & 255);
				} else {
					sb.append(" (encrypted)");
				}
				System.out.println(sb);
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				out.writeByte(ver);
				out.writeByte(flag);
				out.writeLong(pcode);
				out.writeInt(oid);
				out.writeInt(0);
				out.writeInt(0);
				out.flush();
				System.out.println("refused: licence not accepted");
			} catch (IOException e) {
				System.out.println("read failed: " + e);
			} finally {
				s.close();
			}
		}
	}

	static long readDecimal(DataInputStream in) throws IOException {
		int n = in.readUnsignedByte();
		long v = 0;
		for (int i = 0; i < n; i++)
			v = (v << 8) | in.readUnsignedByte();
		return n == 0 ? 0 : (v << (64 - 8 * n)) >> (64 - 8 * n);
	}

	static String readText(DataInputStream in) throws IOException {
		long len = readDecimal(in);
		if (len < 0)
			return null;
		byte[] b = new byte[(int) len];
		in.readFully(b);
		return new String(b, "UTF-8");
	}
}
