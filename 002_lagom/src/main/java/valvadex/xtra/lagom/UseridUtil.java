package valvadex.xtra.lagom;

import com.lightbend.lagom.javadsl.api.transport.RequestHeader;

import java.util.Optional;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;

public class UseridUtil {
	static Configure conf = Configure.getInstance();
	static final String VALVADEX_R = "VALVADEX";

	/**
	 * defValue is returned when there is no cookie, the cookie is too long, VALVADEX is absent or
	 * the value can't be parsed.
	 */
	public static long getUserid(RequestHeader req, long defValue) {
		try {

			if (conf._user_header_ticket_enabled) {
				Optional<String> ticket = req.getHeader(conf.user_header_ticket);
				if (ticket != null && ticket.isPresent()) {
					return HashUtil.hash(ticket.get());
				} else {
					// In ticket mode a missing ticket gives 0, not defValue.
					return 0;
				}
			} else {
				Optional<String> cookieOpt = req.getHeader("Cookie");
				if (cookieOpt == null || cookieOpt.isPresent() == false) {
					return defValue;
				}
				String cookie = cookieOpt.get();
				if (cookie.length() >= conf.trace_user_cookie_limit) {
					return defValue;
				}
				int x1 = cookie.indexOf(VALVADEX_R);
				if (x1 < 0) {
					return defValue;
				}
				String value = null;
				int x2 = cookie.indexOf(';', x1);
				if (x2 > 0) {
					// The value starts one character past the name, skipping '='. For "VALVADEX=abc;
					// x=1" it is "abc".
					value = cookie.substring(x1 + VALVADEX_R.length() + 1, x2);
				} else {
					value = cookie.substring(x1 + VALVADEX_R.length() + 1);
				}
				try {
					return Hexa32.toLong32(value);
				} catch (Throwable e) {
					return defValue;
				}
			}
		} catch (Throwable t) {
			Logger.println("A153", t.toString());
		}
		return defValue;
	}

	/**
	 * Returns 0 when the key is empty, the cookie is missing or the key is not found. Otherwise
	 * returns the hash of the raw value text.
	 */
	public static long getUseridCustom(RequestHeader req, String key) {
		if (key == null || key.length() == 0) {
			return 0;
		}
		try {
			Optional<String> cookieOpt = req.getHeader("Cookie");
			if (cookieOpt == null || cookieOpt.isPresent() == false) {
				return 0;
			}
			String cookie = cookieOpt.get();
			// The key may match inside another cookie's name or value.
			int x1 = cookie.indexOf(key);
			if (x1 < 0) {
				return 0;
			}
			String value = null;
			int x2 = cookie.indexOf(';', x1);
			if (x2 > 0) {
				value = cookie.substring(x1 + key.length() + 1, x2);
			} else {
				value = cookie.substring(x1 + key.length() + 1);
			}
			if (value == null) {
				return 0;
			}
			return HashUtil.hash(value);
		} catch (Throwable t) {
			Logger.println("A154", t.toString());
		}
		return 0;
	}

}
