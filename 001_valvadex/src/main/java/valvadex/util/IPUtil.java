package valvadex.util;

/**
 * IPv4 text, int (big-endian) and bytes.
 */
public class IPUtil {
	// 0 on junk
	public static int toInt(String ip) {
		byte[] b = toBytes(ip);
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	// always 4 bytes, zeros on junk or IPv6
	public static byte[] toBytes(String ip) {
		byte[] b = new byte[4];
		if (ip == null)
			return b;
		// The limit -1 keeps trailing empty parts, so "1.2.3.4." gives five parts and is rejected
		// instead of passing as four.
		String[] s = ip.trim().split("\\.", -1);
		if (s.length != 4)
			return b;
		try {
			for (int i = 0; i < 4; i++) {
				int v = Integer.parseInt(s[i]);
				if (v < 0 || v > 255)
					return new byte[4];
				b[i] = (byte) v;
			}
		} catch (NumberFormatException e) {
			return new byte[4];
		}
		return b;
	}

	public static String toString(int ip) {
		return (ip >>> 24) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
	}
}
