/*
 * Derives a numeric user id from a Play request's headers. getUserid either hashes a configured
 * ticket header or decodes the VALVADEX cookie value with Hexa32.toLong32. If that cookie is
 * missing, too long, absent or undecodable, getUserid returns the caller's default.
 * getUseridCustom hashes the value of a named cookie and returns 0 on any miss. Both log
 * unexpected errors and return their fallback.
 */
package valvadex.xtra.play2;

import play.mvc.Http;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;

public class UseridUtil {
	static Configure conf = Configure.getInstance();

	static final String VALVADEX_R = "VALVADEX";

	public static long getUserid(Http.RequestHeader req, long defValue) {
		try {
			// In ticket mode a missing ticket gives 0, not defValue, so Play2Trace.end sees no
			// user and sets a new cookie.
			if (conf._user_header_ticket_enabled) {
				String ticket = req.getHeader(conf.user_header_ticket);
				if (ticket != null) {
					return HashUtil.hash(ticket);
				} else
					return 0L;
			} else {
				String cookie = req.getHeader("Cookie");
				if (cookie == null)
					return defValue;

				// A Cookie header whose length reaches the configured limit is not parsed at all.
				if (cookie.length() >= conf.trace_user_cookie_limit)
					return defValue;

				// This matches the first "VALVADEX" anywhere, even inside another cookie name. The
				// value starts one character past it, skipping '='. For example, "a=1; VALVADEX=K2;
				// b=3" gives "K2".
				int x1 = cookie.indexOf(VALVADEX_R);

				if (x1 < 0)
					return defValue;
				String value = null;
				// Without a following ';' the value runs to the end of the header.
				int x2 = cookie.indexOf(';', x1);
				if (x2 > 0) {
					value = cookie.substring(x1 + VALVADEX_R.length() + 1, x2);
				} else {
					value = cookie.substring(x1 + VALVADEX_R.length() + 1);
				}
				try {
					// A value that Hexa32 cannot decode falls back to defValue.
					return Hexa32.toLong32(value);
				} catch (Throwable e) {
					return defValue;
				}
			}
		} catch (Throwable t) {
			Logger.println("A153", t.toString());
			return defValue;
		}
	}

	public static long getUseridCustom(Http.RequestHeader req, String key) {
		if (key == null || key.length() == 0)
			return 0L;

		try {
			String cookie = req.getHeader("Cookie");
			if (cookie == null)
				return 0L;

			// The key is found as plain text, as with VALVADEX; for "TSESSION=ab12; x=1" the
			// hashed value is "ab12".
			int x1 = cookie.indexOf(key);
			if (x1 < 0)
				return 0L;

			String value = null;
			int x2 = cookie.indexOf(';', x1);
			if (x2 > 0) {
				value = cookie.substring(x1 + key.length() + 1, x2);
			} else {
				value = cookie.substring(x1 + key.length() + 1);
			}
			if (value == null) {
				return 0L;
			} else {
				return HashUtil.hash(value);
			}
		} catch (Throwable t) {
			Logger.println("A154", t.toString());
			return 0L;
		}

	}
}
