package valvadex.xtra.lagom;

import com.lightbend.lagom.javadsl.api.transport.RequestHeader;
import com.lightbend.lagom.javadsl.api.transport.ResponseHeader;

import java.net.URI;
import java.util.Iterator;
import java.util.Optional;

import org.pcollections.PSequence;

import valvadex.agent.Configure;
import valvadex.agent.boot.ServiceURLPatternDetector;
import valvadex.agent.counter.meter.MeterUsers;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.proxy.ILagomTrace;
import valvadex.agent.stat.StatHttpc;
import valvadex.agent.trace.IProfileCollector;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceMain;
import valvadex.io.DataInputX;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.IntLongLinkedMap;
import valvadex.util.StringUtil;

/**
 * Traces Lagom server requests through start/end and outgoing calls through startCall/endCall. A
 * request is matched to its context by the "_wtap_ctx_" header that start adds.
 */
public class LagomTrace implements ILagomTrace {
	public String getHeader(Object req, String key) {
		RequestHeader request = (RequestHeader) req;
		Optional<String> val = request.getHeader(key);
		// A null Optional is treated the same as an absent header.
		if (val == null || val.isPresent() == false)
			return null;
		return val.get();
	}
	public static String header(RequestHeader request, String key, String defaultValue) {
		Optional<String> val = request.getHeader(key);
		if (val == null || val.isPresent() == false)
			return defaultValue;
		return val.get();
	}
	Configure conf = Configure.getInstance();
	/**
	 * Shared by start and end, so at most one stack trace is printed per 10 seconds from either.
	 */
	static long last_log;
	private boolean remote_by_header = StringUtil.isNotEmpty(conf.http_remote_ip_header_key);

	private String http_remote_ip_header_key = conf.http_remote_ip_header_key;

	public Object start(TraceContext ctx, Object req) {
		RequestHeader request = null;
		try {
			request = (RequestHeader) req;

			ctx.service_name = getRequestURI(request);

			ctx.service_hash = HashUtil.hash(ctx.service_name);
			ctx.isStaticContents = TraceMain.isStaticContents(ctx.service_name);
			ctx.http_method = request.method().name();
			ctx.http_query = request.uri().getRawQuery();

			Optional<String> v = request.protocol().contentType();
			if (v != null && v.isPresent()) {
				ctx.http_content_type = v.get();
			}
			
			try {
				ctx.remoteIp = DataInputX.toInt(IPUtil.toBytes(getRemoteAddr(request)), 0);
				// 1 uses the remote IP, 2 hashes the TSESSION cookie, 3 reads the VALVADEX cookie or
				// ticket header. Any other value leaves userid unset.
				switch (conf._trace_user_using_type) {
				case 1:
					ctx.userid = ctx.remoteIp;
					MeterUsers.add(ctx.userid);
					break;
				case 2:
					ctx.userid = UseridUtil.getUseridCustom(request, "TSESSION");
					MeterUsers.add(ctx.userid);
					break;
				case 3:
					ctx.userid = UseridUtil.getUserid(request, ctx.remoteIp);
					MeterUsers.add(ctx.userid);
					break;
				}
			} catch (Throwable e) {
			}
			
			ctx.userAgentString = header(request, "User-Agent", null);
			if (ctx.userAgentString != null) {
				ctx.userAgent = HashUtil.hash(ctx.userAgentString);
				DataTextAgent.USERAGENT.add(ctx.userAgent, ctx.userAgentString);
			}
			if (ctx.isStaticContents == false) {
				try {
					// The callee id is read only when a caller header is present.
					String mstt = header(request, conf._trace_mtrace_caller_key, null);
					if (mstt != null) {
						ctx.setTransfer(mstt);
						String myid = header(request, conf._trace_mtrace_callee_key, null);
						if (myid != null) {
							ctx.setTxid(myid);
						}
					}
				} catch (Throwable e) {
				}
			}
			// end() reads this header back to find the context. Callers must pass the returned
			// request on, not the original.
			return request.withHeader("_wtap_ctx_",
					Long.toString(ctx.tx_threading_id));

		} catch (Throwable t) {
			long now = System.currentTimeMillis();
			if (now - last_log > 10000) {
				last_log = now;
				t.printStackTrace();
			}
			// If the cast succeeded, the request is still tagged so end() can match it. Otherwise
			// the untouched argument is returned.
			if(request!=null){
				return request.withHeader("_wtap_ctx_",
					Long.toString(ctx.tx_threading_id));
			}
			return req;
		}

	}

	private String getRequestURI(RequestHeader request) {
		String uri = null;
		try {
			uri = request.uri().getPath();
			if (uri == null) {
				return "No-Url";
			}
			// Matrix parameters are dropped before normalizing, e.g. "/a;jsessionid=1" becomes
			// "/a". A leading ';' (x == 0) is kept.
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
	private String getRemoteAddr(RequestHeader request) {
		try{
			if(remote_by_header==false){
				return "0.0.0.0";
			}
			else{
				PSequence<String> ips = request.headers().get(http_remote_ip_header_key);
				if(ips==null){
					return "0.0.0.0";
				}
				return ips.get(0);
			}
		}catch(Throwable t){
			// After any failure, header lookup is switched off for later requests on this
			// instance.
			remote_by_header=false;
			return "0.0.0.0";
		}

	}

    

	public TraceContext end(Object req, Object resp) {
		try {
			RequestHeader request = (RequestHeader) req;
			ResponseHeader response = (ResponseHeader) resp;

			
			String id = header(request,"_wtap_ctx_", null);
			if(id==null){
				return null;
			}

			// A malformed id throws here and ends up as a null result.
			TraceContext ctx = TraceContextManager.getContext(Long.parseLong(id));
			if (ctx == null) {
				return null;
			}

			ctx.status = response.status();
			dump(ctx.profile, request, ctx);

			return ctx;
		} catch (Throwable t) {
			long now = System.currentTimeMillis();
			if (now - last_log > 10000) {
				last_log = now;
				t.printStackTrace();
			}
			return null;
		}
	}

	private static void dump(IProfileCollector p, RequestHeader req, TraceContext ctx) {
		Configure conf = Configure.getInstance();
		if (conf.profile_http_header_enabled) {

			// This matches the text anywhere in the service name, not only at the start.
			if (conf.profile_http_header_url_prefix != null
					&& ctx.service_name.indexOf(conf.profile_http_header_url_prefix) < 0)
				return;
			Iterator<String> en = req.headers().keySet().iterator();
			if (en == null)
				return;
			int hash = HashUtil.hash("HTTP-HEADERS");
			DataTextAgent.MESSAGE.add(hash, "HTTP-HEADERS");
			MessageStep step = new MessageStep();
			step.hash = hash;
			step.start_time = ctx.getElapsedTime();
			StringBuilder vb = new StringBuilder();

			while (en.hasNext()) {
				String key = en.next();
				PSequence<String> value = req.headers().get(key);
				// Each header value is limited to 1024 characters.
				vb.append(key).append("=").append(StringUtil.limiting(value.toString(), 1024)).append("\n");
			}

			step.desc = vb.toString();
			p.addTail(step);

		}
	}

	/**
	 * Start times are keyed by identity hash and capped at 1000 entries, so different requests
	 * with equal hashes share one slot.
	 */
	static IntLongLinkedMap timemap = new IntLongLinkedMap().setMax(1000);

	public Object startCall(Object req) {
		timemap.put(System.identityHashCode(req), System.currentTimeMillis());
		return req;
		
	}
	public void endCall(Object req, Object resp) {
		try{
			RequestHeader request = (RequestHeader) req;
			ResponseHeader response = (ResponseHeader) resp;
			int elapsed = 0;
		
			long stime =timemap.remove(System.identityHashCode(req));
			 
			// If the stored start time is not positive, elapsed stays 0.
			if(stime>0)
				elapsed = (int)(System.currentTimeMillis()-stime);

			// Any status of 400 or above counts as an error.
			boolean error = response.status()>=400;
		
			URI uri = request.uri();
			String url = uri.getPath();
			
			String host = uri.getHost();
			int hostHash =HashUtil.hash(host);
			DataTextAgent.HTTPC_HOST.add(hostHash, host);
			int port = uri.getPort();
			int urlHash = HashUtil.hash(url);
			DataTextAgent.HTTPC_URL.add(urlHash, url);
			StatHttpc.getInstance().addHttpcTime(0, urlHash, hostHash, port, elapsed, error);
		}catch(Throwable t){
			
		}
	}

}
