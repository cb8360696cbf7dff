package valvadex.util;

import java.nio.charset.Charset;
import java.util.zip.CRC32;

/**
 * Stable 32-bit hash (CRC32 over UTF-8), the same in every JVM. null gives 0.
 */
public class HashUtil {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static int hash(String s) {
		return s == null ? 0 : hash(s.getBytes(UTF8));
	}

	public static int hash(byte[] b) {
		if (b == null)
			return 0;
		CRC32 crc = new CRC32();
		crc.update(b);
		return (int) crc.getValue();
	}
}
