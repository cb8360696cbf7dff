/*
 * Formats a number with a DecimalFormat pattern given by the caller.
 */
package valvadex.util;

import java.text.DecimalFormat;

public class FormatUtil {
	public static String print(Object number, String format) {
		return new DecimalFormat(format).format(number);
	}
}
