/*
 * Converts loosely typed objects. Numbers use their own conversions, other objects go through
 * trimmed toString parsing, and failures fall back to zero or false.
 */
package valvadex.util;

/**
 * Lenient conversions: null or bad input gives 0/false.
 */
public class CastUtil {
	// called from instrumented JDBC code, keep the signature
	public static String cString(Object o) {
		return o == null ? null : o.toString();
	}

	public static int cint(Object o) {
		if (o instanceof Number)
			return ((Number) o).intValue();
		// A non-number is parsed as a double and then truncated, so " 3.7 " gives 3.
		return (int) cdouble(o);
	}

	public static long clong(Object o) {
		if (o instanceof Number)
			return ((Number) o).longValue();
		if (o == null)
			return 0;
		// Parsing as an integer first keeps full long precision; "1.5" fails that parse and falls
		// through to cdouble, giving 1.
		try {
			return Long.parseLong(o.toString().trim());
		} catch (Exception e) {
			return (long) cdouble(o);
		}
	}

	public static float cfloat(Object o) {
		return (float) cdouble(o);
	}

	public static double cdouble(Object o) {
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		if (o == null)
			return 0;
		try {
			return Double.parseDouble(o.toString().trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean cboolean(Object o) {
		if (o instanceof Boolean)
			return ((Boolean) o).booleanValue();
		// Only text equal to true, ignoring case and surrounding spaces, counts as true, so "yes"
		// or "1" give false.
		return o != null && "true".equalsIgnoreCase(o.toString().trim());
	}
}
