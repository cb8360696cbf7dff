/*
 * Wall-clock helpers: three names for the current epoch milliseconds, local-time text in two
 * formats, and a five-minute bucket number.
 */
package valvadex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	public static long systime() {
		return System.currentTimeMillis();
	}

	public static String timestamp() {
		return timestamp(System.currentTimeMillis());
	}

	public static String timestamp(long time) {
		// A new formatter is built on every call, because SimpleDateFormat instances are not
		// thread-safe to share.
		return new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS").format(new Date(time));
	}

	public static String hhmmss(long time) {
		return new SimpleDateFormat("HH:mm:ss").format(new Date(time));
	}

	public static long getFiveMinUnit(long time) {
		// 300000 ms is five minutes, so 299999 gives bucket 0 and 300000 gives bucket 1.
		return time / 300000L;
	}
}
