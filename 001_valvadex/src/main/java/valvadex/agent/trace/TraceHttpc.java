/*
 * Records outbound HTTP client calls, socket connects and file opens as steps in the current
 * thread's trace profile. startHttpc and startSocket push a step and return a context object that
 * the caller must hand back to endHttpc or endSocket. Those end methods time the step, record
 * errors and statistics, and pop it. A non-zero active_httpc_hash on the TraceContext marks an
 * HTTP call in progress, so nested client hooks in the same context are ignored until endHttpc
 * clears it. File opens add a one-shot message step that has no end call.
 */
package valvadex.agent.trace;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.error.HTTPC_ERROR;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatHttpc;
import valvadex.agent.trace.httpc.HttpcTraceHelper;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.SocketStep;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;

public class TraceHttpc {
	/**
	 * Holder pairing a trace context with request and response objects; the one-argument
	 * constructor leaves req and res null.
	 */
	public static class Stat {
		public TraceContext ctx;
		public Object req;
		public Object res;

		public Stat(TraceContext ctx, Object req, Object res) {
			this.ctx = ctx;
			this.req = req;
			this.res = res;
		}

		public Stat(TraceContext ctx) {
			this.ctx = ctx;
		}
	}

	private static Configure conf = Configure.getInstance();

	/**
	 * Returns null when tracing is off, no context is bound to the thread, an HTTP call is already
	 * active, or the helper does not handle the hook; otherwise the returned HttpcContext must be
	 * passed to endHttpc. Any Throwable is logged and also yields null, so it does not propagate
	 * into the hooked call.
	 */
	public static Object startHttpc(String className, String methodName, String methodDesc, Object _this, Object[] arg) {
		try {
			if (conf.httpc_enabled == false) {
				return null;
			}

			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx == null || ctx.active_httpc_hash != 0) {
				return null;
			}
			interTxTraceAutoOn(ctx);
			HookArgs hookPoint = new HookArgs(className, methodName, methodDesc, _this, arg);
			HttpcTraceHelper.IHelper helper = HttpcTraceHelper.start(ctx, hookPoint);
			if (helper == null) {
				// The callee id sent by a connect stays for the step of the call that reads the
				// response.
				return null;
			}
			HttpcStepX step = new HttpcStepX();
			step.start_time = ctx.getElapsedTime();

			// The pending callee id moves into this step and is reset, so only one step carries
			// it.
			step.callee = ctx.mcallee;
			ctx.mcallee = 0;
			if (ctx.httpc_url != null) {
				// URL and host text are registered once under their hash, and the step keeps only
				// the hash.
				step.url = HashUtil.hash(ctx.httpc_url);
				DataTextAgent.HTTPC_URL.add(step.url, ctx.httpc_url);
			}
			if (ctx.httpc_host != null) {
				step.host = HashUtil.hash(ctx.httpc_host);
				DataTextAgent.HTTPC_HOST.add(step.host, ctx.httpc_host);
				step.port = ctx.httpc_port;
				// A negative port, for example -1, is recorded as 80.
				if (step.port < 0) {
					step.port = 80;
				}
			}

			if (conf.profile_httpc_resource_enabled) {
				// CPU and allocation are stored as offsets from the transaction's start values,
				// truncated to int.
				step.start_cpu = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
				step.start_mem = (int) (SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc);
			}

			BuildPos.profileHttpcPos(step, ctx.httpc_url);
			ctx.profile.push(step);
			// Kept until endHttpc resets it to 0; while it is non-zero, startHttpc returns null
			// for this context.
			ctx.active_httpc_hash = step.url;
			return new HttpcContext(ctx, step, hookPoint, helper);
		} catch (Throwable t) {
			Logger.println("WA170",  t.getMessage(), t);
		}
		return null;
	}

	/**
	 * Shared by all threads: the current 5-minute bucket number and the counts of sampled and
	 * skipped calls in it.
	 */
	static long timeunit;
	static int httpc_on;
	static int httpc_off;

	// Samples multi-transaction tracing per 5-minute window up to mtrace_rate percent
	private static void interTxTraceAutoOn(TraceContext ctx) {
		if (conf.mtrace_rate > 0) {
			// Only the first HTTP call of a transaction that has no mtid yet is counted, and the
			// flag stops later calls from being counted again.
			if (!ctx.httpc_checked && ctx.mtid == 0) {
				ctx.httpc_checked = true;
				// Entering a new bucket resets the counters and always samples the first call.
				long tu = System.currentTimeMillis() / 300000;
				if (tu != timeunit) {
					timeunit = tu;
					httpc_on = 1;
					httpc_off = 0;
					ctx.mtid = KeyGen.next();
					return;
				}
				int on_off_tot = httpc_on + httpc_off;
				if (on_off_tot <= 0) {
					ctx.mtid = KeyGen.next();
					httpc_on = 1;
					httpc_off = 0;
					return;
				}
				// Example: with 3 on and 7 off, cr is 3*100/10 = 30, so a rate of 30 assigns an
				// mtid and makes httpc_on 4, while a rate of 20 makes httpc_off 8.
				int cr = httpc_on * 100 / on_off_tot;
				if (cr <= conf.mtrace_rate) {
					ctx.mtid = KeyGen.next();
					httpc_on++;
				} else {
					httpc_off++;
				}
			}
		}
	}

	/**
	 * Does nothing for a null stat, so it accepts whatever startHttpc returned.
	 */
	public static void endHttpc(Object stat, Object returnValue, Throwable thr) {
		if (stat == null) {
			return;
		}
		try {
			HttpcContext httpc_ctx = (HttpcContext) stat;
			TraceContext ctx = httpc_ctx.context;
			HttpcStepX step = (HttpcStepX) httpc_ctx.step;
			if (httpc_ctx.helper != null) {
				httpc_ctx.hookArgs.returnValue = returnValue;
				HttpcTraceHelper.HttpcEndValue endValue = httpc_ctx.helper.end(ctx, httpc_ctx.hookArgs, thr);
				if (endValue != null) {
					step.status = endValue.status;
					// A status of 400 or more with a reason becomes a recorded error; for example,
					// reason Not Found with status 404 gives "Not Found (code 404)". The
					// transaction's first error is also kept on the context.
					if (endValue.status >= 400 && endValue.status_reason != null) {
						step.error = StatError.getInstance().addError(HTTPC_ERROR.instance,
								endValue.status_reason + " (code " + endValue.status + ")", ctx.service_hash, ctx.profile, (byte) 4, step.url);
						if (ctx.error == 0) {
							ctx.error = step.error;
						}
					}
				}

			}

			// Elapsed is taken before the context fields are reset. Clearing active_httpc_hash,
			// URL and host lets the next client call in this transaction start a fresh step.
			step.elapsed = ctx.getElapsedTime() - step.start_time;
			ctx.active_httpc_hash = 0;
			ctx.httpc_url = null;
			ctx.httpc_host = null;
			ctx.httpc_count++;
			ctx.httpc_time += step.elapsed;
			// A thrown exception is recorded only when no status error was set, so one call yields
			// at most one error.
			if (step.error == 0 && thr != null) {
				step.error = StatError.getInstance().addError(thr, thr.getMessage(), ctx.service_hash, ctx.profile, (byte) 4, step.url);
				if (ctx.error == 0) {
					ctx.error = step.error;
				}
			}
			MeterHTTPC.getInstance().add(step.elapsed, step.error != 0);
			StatHttpc.getInstance().addHttpcTime(ctx.service_hash, step.url, step.host, step.port, step.elapsed, step.error != 0);

			// The step is popped only after its elapsed time and error are final.
			ctx.profile.pop(step);
		} catch (Throwable t) {
			Logger.println("WA100",  t.toString(), t);
		}
	}

	/**
	 * Only InetSocketAddress targets are traced. Without a thread context, the target is recorded
	 * in SocketTable with service hash and txid 0 if background tracing is on, and null is
	 * returned so that endSocket does nothing.
	 */
	public static Object startSocket(Socket socket, SocketAddress addr, int timeout) {
		if (!(addr instanceof InetSocketAddress)) {
			return null;
		}

		TraceContext ctx = TraceContextManager.getLocalContext();

		if (ctx == null) {
			if (conf.trace_background_socket_enabled) {
				InetSocketAddress inet = (InetSocketAddress) addr;
				InetAddress host = inet.getAddress();
				int port = inet.getPort();
				// An unresolved address has no InetAddress, so a null IP is stored.
				byte[] ipaddr = host == null ? null : host.getAddress();
				SocketTable.add(ipaddr, port, 0, 0);
			}
			return null;
		}

		try {
			SocketStep step = new SocketStep();
			step.start_time = ctx.getElapsedTime();
			InetSocketAddress inet = (InetSocketAddress) addr;
			InetAddress host = inet.getAddress();
			int port = inet.getPort();
			step.ipaddr = host == null ? null : host.getAddress();
			step.port = port;
			ctx.profile.push(step);
			return new LocalContext(ctx, step, socket);
		} catch (Throwable t) {
			Logger.println("WA171", "socket trace error", t);
		}
		return null;
	}

	/**
	 * Times the step, records a thrown exception as the context's first error if none exists, then
	 * pops the step and records the target under this transaction's service hash and txid.
	 */
	public static void endSocket(Object stat, Throwable thr) {
		if (stat == null) {
			return;
		}

		try {
			LocalContext lctx = (LocalContext) stat;
			TraceContext ctx = lctx.context;
			SocketStep step = (SocketStep) lctx.step;
			step.elapsed = ctx.getElapsedTime() - step.start_time;

			if (thr != null) {
				step.error = StatError.getInstance().addError(thr, thr.getMessage(), ctx.service_hash, ctx.profile, (byte) 0, 0);
				if (ctx.error == 0) {
					ctx.error = step.error;
				}
			}
			ctx.profile.pop(step);
			SocketTable.add(step.ipaddr, step.port, ctx.service_hash, ctx.txid);
		} catch (Throwable t) {
			Logger.println("WA172", "socket trace close error", t);
		}
	}

	private static int FILE_READ_OPEN = 0;

	public static void openWriteFile(Object file) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return;
		}
		// The message hash is computed and its text registered on first use, then reused.
		if (FILE_WRITE_OPEN == 0) {
			FILE_WRITE_OPEN = HashUtil.hash("FileWriteOpen");
			DataTextAgent.MESSAGE.add(FILE_WRITE_OPEN, "FileWriteOpen");
		}
		try {
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = FILE_WRITE_OPEN;
			step.desc = file == null ? "null" : file.toString();
			// Added rather than pushed, since a file open has no matching end call and the step
			// gets no elapsed time.
			ctx.profile.add(step);
		} catch (Throwable t) {
		}
	}

	private static int FILE_WRITE_OPEN = 0;

	public static void openReadFile(Object file) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return;
		}
		try {
			// Same first-use registration as openWriteFile, but inside the try, so a failure here
			// is swallowed as well.
			if (FILE_READ_OPEN == 0) {
				FILE_READ_OPEN = HashUtil.hash("FileReadOpen");
				DataTextAgent.MESSAGE.add(FILE_READ_OPEN, "FileReadOpen");
			}
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = FILE_READ_OPEN;
			step.desc = file == null ? "null" : file.toString();
			ctx.profile.add(step);
		} catch (Throwable t) {
		}
	}
}
