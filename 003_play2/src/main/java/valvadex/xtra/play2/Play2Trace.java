/*
 * Fills a TraceContext from a Play request when a transaction starts, and adds the response
 * status, a header dump and a user cookie when it ends. start derives the service name from the
 * path and reads the client IP. It sets a user id chosen by the configured tracking type and
 * records the user agent. For non-static requests it also takes caller transfer and transaction
 * ids from headers. end reads the status from the Result and then calls dump, which records the
 * request headers as one profile message step. Errors in start and end are swallowed, printing a
 * stack trace only when ten seconds have passed since the last one.
 */
package valvadex.xtra.play2;

import java.util.Iterator;
import java.util.Optional;

import play.mvc.Http;
import play.mvc.Result;

import valvadex.agent.Configure;
import valvadex.agent.boot.ServiceURLPatternDetector;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.proxy.IPlay2Trace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceMain;
import valvadex.io.DataInputX;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.Hexa32;
import valvadex.util.IPUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

public class Play2Trace implements IPlay2Trace {

	public String getHeader(Object req, String key) {
		Http.RequestHeader request = (Http.RequestHeader)req;
		return request.getHeader(key);
	}

	/**
	 * Gives defaultValue in place of a missing header; every caller here passes null.
	 */
	public static String header(Http.RequestHeader request, String key, String defaultValue) {
		String val = request.getHeader(key);
		return val != null ? val : defaultValue;
	}

	Configure conf = Configure.getInstance();
	/**
	 * Time of the last printed stack trace, shared by start and end across all instances to
	 * throttle error output.
	 */
	static long last_log;
	/**
	 * Whether client addresses come from a header is decided once, from config, when the instance
	 * is built.
	 */
	private boolean remote_by_header = StringUtil.isNotEmpty(conf.http_remote_ip_header_key);
	private String http_remote_ip_header_key = conf.http_remote_ip_header_key;
	
	public Object start(TraceContext ctx, Object req) {
		Http.RequestHeader request = null;
		try {
			request = (Http.RequestHeader) req;
			// The normalized path, not the full URI with its query, names the service, and its
			// hash is kept beside it.
			ctx.service_name = getRequestURI(request);
			ctx.service_hash = HashUtil.hash(ctx.service_name);

			//Xtracontext 설정
			request.headers().put("_wtap_ctx_", new String[] { Long.toString(ctx.tx_threading_id) });

			// This flag later decides whether the multi-trace headers are read at all.
			ctx.isStaticContents = TraceMain.isStaticContents(ctx.service_name);

			ctx.http_method = request.method();
			ctx.http_query = request.uri();
			Optional<String> contentType = request.contentType();
			if (contentType != null && contentType.isPresent()) {
				ctx.http_content_type = contentType.get();
			}

			try {
				// The address text is turned into an int; any failure from here skips user
				// tracking but not the rest of start.
				ctx.remoteIp = DataInputX.toInt(IPUtil.toBytes(getRemoteAddr(request)), 0);

				// Type 1 counts users by IP, 2 by a hash of the TSESSION cookie, and 3 by the
				// VALVADEX cookie or ticket header. Any other value tracks no user.
				switch (conf._trace_user_using_type) {
				case 1:
					ctx.userid = ctx.remoteIp;
					MeterUsers.add(ctx.userid);
					break;
				case 2: // TSESSION
					ctx.userid = UseridUtil.getUseridCustom(request, "TSESSION");
					MeterUsers.add(ctx.userid);
					break;
				case 3:
					ctx.userid = UseridUtil.getUserid(request, ctx.remoteIp);
					MeterUsers.add(ctx.userid);
					break;
				}
			} catch (Throwable t) {
			}

			// The user-agent text is registered under its hash so the context can carry only the
			// number.
			ctx.userAgentString = header(request, "User-Agent", null);
			if (ctx.userAgentString != null) {
				ctx.userAgent = HashUtil.hash(ctx.userAgentString);
				DataTextAgent.USERAGENT.add(ctx.userAgent, ctx.userAgentString);
			}

			// The callee header is read only when the caller header is present; it then replaces
			// the transaction id, and errors here leave the context as it was.
			if (ctx.isStaticContents == false) {
				try {
					String mtInfo = header(request, conf._trace_mtrace_caller_key, null);
					if (mtInfo != null) {
						ctx.setTransfer(mtInfo);

						String myid = header(request, conf._trace_mtrace_callee_key, null);
						if (myid != null) {
							ctx.setTxid(myid);
						}
					}
				} catch (Throwable t) {
				}
			}

		} catch (Throwable t) {
			long now = System.currentTimeMillis();
			if (now - last_log > 10000L) {
				last_log = now;
				t.printStackTrace();
			}
		}
		// The request goes back unchanged; only ctx is filled.
		return req;
	}

	/**
	 * Cuts the path at its first ';' before normalizing, so "/a;x=9" becomes "/a"; a ';' at index
	 * 0 is kept since x must be above 0. A null path or any error gives "No-Url".
	 */
	private String getRequestURI(Http.RequestHeader request) {
		String uri = null;
		try {
			uri = request.path();
			if (uri == null)
				return "No-Url";
			int x = uri.indexOf(';');
			if (x > 0) {
				uri = uri.substring(0, x);
			}
			uri = ServiceURLPatternDetector.normalize(uri);
			return uri;
		} catch (Throwable t) {
			return "No-Url";
		}
	}

	private String getRemoteAddr(Http.RequestHeader request) {
		try {
			if (remote_by_header) {
				String headerIp = request.getHeader(http_remote_ip_header_key);
				if (headerIp == null)
					return "0.0.0.0";
				else
					return headerIp;
			} else {
				return request.remoteAddress();
			}
		} catch (Throwable t) {
			// After one failure this instance stops reading the header for good and uses the
			// socket address.
			remote_by_header = false;
			return "0.0.0.0";
		}

	}

	public Object end(TraceContext ctx, Object req, Object resp) {
		try {
			Http.RequestHeader request = (Http.RequestHeader) req;
			Result response = (Result) resp;
			ctx.status = response.status();
			// dump runs after the status is set, so the header step is added whatever the status.
			dump(request, ctx);
			// A cookie-tracked request that ended with no user id gets a new VALVADEX key.
			// withHeaders returns a new Result, so it must be returned in place of resp.
			if (ctx.userid == 0 && conf._trace_user_using_type == 3) {
				return response.withHeaders("Set-Cookie",
						"VALVADEX=" + Hexa32.toString32(KeyGen.next())
								+ "; Expires=Sat, 30 Oct 2067 00:00:00 GMT");
			}
		} catch (Throwable t) {
			long now = System.currentTimeMillis();
			if (now - last_log > 10000L) {
				last_log = now;
				t.printStackTrace();
			}
		}
		return resp;
	}
	
	private static void dump(Http.RequestHeader req, TraceContext ctx) {
		Configure conf = Configure.getInstance();
		if (conf.profile_http_header_enabled) {
			// A null prefix dumps every request; otherwise the prefix may match anywhere in the
			// service name, not only at its start.
			if (conf.profile_http_header_url_prefix == null || ctx.service_name.indexOf(conf.profile_http_header_url_prefix) >= 0) {
				Iterator<String> keys = req.headers().keySet().iterator();
				if (keys == null)
					return;
				// The label text is registered under its hash so the step can refer to it by
				// number.
				int hash = HashUtil.hash("HTTP-HEADERS");
				DataTextAgent.MESSAGE.add(hash, "HTTP-HEADERS");
				MessageStep step = new MessageStep();
				step.hash = hash;
				// The step is stamped with the elapsed time at the moment end runs and goes at the
				// tail of the profile.
				step.start_time = ctx.getElapsedTime();

				StringBuilder buffer = new StringBuilder();
				while (keys.hasNext()) {
					String key = keys.next();
					String value = req.getHeader(key);
					// Each header becomes one "key=value" line, with the value passed through
					// StringUtil.limiting with a limit of 1024.
					buffer.append(key).append("=").append(StringUtil.limiting(value.toString(), 1024)).append("\n");
				}
				step.desc = buffer.toString();
				ctx.profile.addTail(step);
			}
		}
	}

}
