/*
 * Static hooks that instrumented code calls to open, annotate and close per-thread transaction
 * traces. For HTTP, startHttpService or startHttpFilter builds a TraceContext, registers it with
 * TraceContextManager and returns a Stat handle. reject may then turn the request away, and
 * endHttpService closes the context, builds a WasTransaction and sends it in a ProfilePack.
 * Non-HTTP entry points use startService and endService with a LocalContext and an AppTransaction.
 * startMethod and endMethod push and pop method steps on the thread's context, or open an auto
 * transaction when none exists. Each start returns null when a context already exists on the
 * thread, so only the outermost entry opens and closes a trace, and the handle a start returns
 * must be passed to the matching end.
 */
package valvadex.agent.trace;

import javax.sql.DataSource;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.meter.MeterService;
import valvadex.agent.data.DataBSMAgent;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.error.REQUEST_REJECT;
import valvadex.agent.error.USERTX_NOT_CLOSE;
import valvadex.agent.plugin.PluginAppServiceEnd;
import valvadex.agent.plugin.PluginAppServiceStart;
import valvadex.agent.plugin.PluginHttpServiceEnd;
import valvadex.agent.plugin.PluginHttpServiceStart;
import valvadex.agent.plugin.PluginTraceHelperEnd;
import valvadex.agent.plugin.PluginTraceHelperStart;
import valvadex.agent.proxy.HttpTraceFactory;
import valvadex.agent.proxy.IHttpTrace;
import valvadex.agent.stat.StatError;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.AppTransaction;
import valvadex.lang.service.WasTransaction;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.Step;
import valvadex.util.CastUtil;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class TraceMain {
	
	/**
	 * Handle passed from a start hook to its end hook, carrying the context plus the request and
	 * response the end needs; opt holds the Play2 tracer when TracePlay2 creates it.
	 */
	public static class Stat{
		public TraceContext ctx;
		
		public Object req;
		public Object res;
		public boolean isStaticContents;
		public Step step;
		public Object opt;		

		public Stat(TraceContext ctx, Object req, Object res) {
			this.ctx = ctx;
			this.req = req;
			this.res = res;
		}

		public Stat(TraceContext ctx) {
			this.ctx = ctx;
		}
	}

	/**
	 * Shared HTTP adapter, created once by initHttp under lock and null until the first request
	 * arrives.
	 */
	private static IHttpTrace http = null;

	/**
	 * Returns null when tracing is off, when this thread already has a context (a nested
	 * dispatch), or when startup throws; otherwise the Stat from startHttp, which the caller must
	 * hand back to endHttpService.
	 */
	public static Object startHttpService(Object req, Object res) {
		Configure conf = Configure.getInstance();
		if (conf.transaction_enabled == false)
			return null;
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null)
				return null;
			return startHttp(req, res);
		} catch (Throwable t) {
			Logger.println("WA173", "fail to deploy ", t);
		}
		return null;
	}

	public static Object startHttpFilter(Object req, Object res) {
		Configure conf = Configure.getInstance();
		if (conf.transaction_enabled == false)
			return null;

		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null)
				return null;
			return startHttp(req, res);

		} catch (Throwable t) {
			Logger.println("WA174", "fail to deploy ", t);
		}
		return null;
	}

	/**
	 * One shared instance: endHttpService and endService compare against it by identity to tell a
	 * throttle rejection from a real failure.
	 */
	private static Error REJECT = new REQUEST_REJECT("rejected request");
	/**
	 * Runs after start and tests the per-service/remote-IP block list first, then overall load. On
	 * rejection it writes the forward or text reply, closes the trace itself and returns REJECT;
	 * otherwise it returns null. Example: with throttle_limit 100 and 101 active contexts, a
	 * service that Throttle.isPassing does not let through is rejected.
	 */
	public static Object reject(Object stat, Object req, Object res) {
		Configure conf = Configure.getInstance();
		if (conf.throttle_enabled == false) {
			return null;
		}
		if (stat == null || req == null || res == null) {
			return null;
		}
		if (http == null) {
			initHttp(req);
		}
		Stat traceStat = (Stat) stat;
		// Static content is never throttled.
		if (traceStat.isStaticContents) {
			return null;
		}
		if (Throttle.isBlocking(traceStat.ctx.service_hash, traceStat.ctx.remoteIp)) {
			if (conf.throttle_blocked_forward_ok) {
				http.rejectUrl(res, conf.throttle_blocked_forward);
			} else {
				http.rejectText(res, conf.throttle_blocked_message);
			}
			// Ending with REJECT sends the profile flagged as rejected and skips the forced 500
			// status.
			endHttpService(traceStat, REJECT);
			return REJECT;
		}
		// Only a count strictly above the limit triggers this branch, and services that Throttle
		// lets pass are exempt even then.
		if (TraceContextManager.size() > conf.throttle_limit) {
			if (Throttle.isPassing(traceStat.ctx.service_hash, traceStat.ctx.service_name)) {
				return null;
			}
			if (conf.throttle_rejected_forward_ok) {
				http.rejectUrl(res, conf.throttle_rejected_forward);
			} else {
				http.rejectText(res, conf.throttle_rejected_message);
			}
			endHttpService(traceStat, REJECT);
			return REJECT;
		}
		return null;
	}

	/**
	 * Appends the configured request parameter and header values to the service name, so one URL
	 * splits into several services. Example: "/order" with key "type" and parameter value "A"
	 * becomes "/order$type=A", and a header key is appended the same way. The name is rehashed
	 * only when something was appended.
	 */
	private static void addSeviceName(TraceContext ctx, Object req) {
		try {
			Configure conf = Configure.getInstance();
			if (conf._has_transaction_name_key == false)
				return;
			StringBuilder sb = new StringBuilder();
			if (conf.trace_transaction_name_key != null) {
				String v = http.getParameter(req, conf.trace_transaction_name_key);
				if (v != null) {
					// The base name is written only once, before the first suffix.
					if (sb.length() == 0)
						sb.append(ctx.service_name);
					sb.append('$').append(conf.trace_transaction_name_key).append("=").append(v);
				}
			}
			if (conf.trace_transaction_name_header_key != null) {
				String v = http.getHeader(req, conf.trace_transaction_name_header_key);
				if (v != null) {
					if (sb.length() == 0)
						sb.append(ctx.service_name);
					sb.append('$').append(conf.trace_transaction_name_header_key).append("=").append(v);
				}
			}
			if (sb.length() > 0) {
				ctx.service_name = sb.toString();
				ctx.service_hash = HashUtil.hash(ctx.service_name);
			}
		} catch (Throwable t) {
			Logger.println("WA175", t);
		}
	}

	private static Object lock = new Object();
	/**
	 * The context is registered with TraceContextManager before http.start reads the request. When
	 * the adapter sets no name, it falls back to "Non-URI", and start plugins run only for
	 * non-static content.
	 */
	private static Object startHttp(Object req, Object res) {
		if (http == null) {
			initHttp(req);
		}
		TraceContext ctx = new TraceContext();
		ctx.thread = Thread.currentThread();
		ctx.txid = KeyGen.next();
		ctx.resetStartTime();
		ctx.start_cpu = SysJMX.getCurrentThreadCPU();
		TraceContextManager.start(ctx);
		ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();
		http.start(ctx, req, res);

		if (ctx.service_name == null) {
			ctx.service_name = "Non-URI";
		}

		Stat stat = new Stat(ctx, req, res);

		stat.isStaticContents = ctx.isStaticContents;
		if (stat.isStaticContents == false) {
			PluginHttpServiceStart.process(ctx, req, res);
		}
		return stat;
	}
	/**
	 * Double-checked creation: the adapter is built against the class loader of the first request,
	 * and later requests reuse it.
	 */
	private static void initHttp(Object req) {
		synchronized (lock) {
			if (http == null) {
				http = HttpTraceFactory.create(req.getClass().getClassLoader());
			}
		}
	}

	/**
	 * A null handle means the start hook opened nothing here. In that case the throwable is only
	 * recorded on the thread's current context, and only when no error hash is set there yet.
	 */
	public static void endHttpService(Object stat, Throwable thro) {
		try {
			Stat traceStat = (Stat) stat;
			if (traceStat == null) {
				try {
					if (thro != null) {
						TraceContext ctx = TraceContextManager.getLocalContext();
						if (ctx != null && ctx.error == 0)
							ctx.exception = thro;
					}
				} catch (Throwable e) {
				}
				return;
			}

			TraceContext ctx = traceStat.ctx;
			if (ctx == null)
				return;

			// Static requests are deregistered and no profile is sent.
			if (traceStat.isStaticContents || ctx.isStaticContents) {
				TraceContextManager.end(ctx.tx_threading_id);
				return;
			}

			http.end(ctx, traceStat.req, traceStat.res);
			addSeviceName(ctx, traceStat.req);
			if (thro != null) {
				ctx.exception = thro;
				// the container answers an error thrown out of service with 500, after this hook
				if (thro != REJECT && ctx.status < 400)
					ctx.status = 500;
			}

			PluginHttpServiceEnd.process(ctx, traceStat.req, traceStat.res);

			// The context is deregistered before the transaction is built, and its fields are
			// still read afterwards.
			TraceContextManager.end(ctx.tx_threading_id);

			SecurityMaster secu = SecurityMaster.getInstance();

			DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);

			Configure conf = Configure.getInstance();
			if (conf.bsm_enabled) {
				DataBSMAgent.traceBsm(ctx);
			}

			ProfilePack profile = new ProfilePack();
			WasTransaction tx = new WasTransaction();
			tx.txid = ctx.txid;
			tx.cipher = ParamSecurity.keyHash;
			tx.endTime = DateUtil.currentTime();
			tx.elapsed = ctx.getElapsedTime();
			tx.service = ctx.service_hash;
			tx.mtid = ctx.mtid;
			tx.mdepth = ctx.mdepth;
			// CPU time and allocations are differences taken on the current thread, so they are
			// meaningful only when the end runs on the thread that started the trace.
			tx.cpuTime = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
			tx.malloc = SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc;
			tx.sqlCount = ctx.sql_count;
			tx.sqlTime = ctx.sql_time;
			tx.sqlFetchCount = ctx.rs_count;
			tx.sqlFetchTime = (int) ctx.rs_time;
			tx.ipaddr = ctx.remoteIp;
			tx.userid = ctx.userid;
			// Precedence: an error hash already set by exception() wins, then a recorded
			// throwable, then a user transaction counter above zero.
			if (ctx.error != 0) {
				tx.error = ctx.error;
			} else if (ctx.exception != null) {
				tx.error = StatError.getInstance().addError(ctx.exception, ctx.exception.getMessage(), ctx.service_hash,
						ctx.profile, (byte) 0, 0);
			} else if (ctx.userTransaction > 0) {
				tx.error = StatError.getInstance().addError(USERTX_NOT_CLOSE.instance, USERTX_NOT_CLOSE.instance.getMessage(), ctx.service_hash,
						ctx.profile, (byte) 0, 0);
			}
			tx.userAgent = ctx.userAgent;
			tx.referer = ctx.referer;
			tx.httpcCount = ctx.httpc_count;
			tx.httpcTime = ctx.httpc_time;
			tx.mcaller = ctx.mcaller;
			tx.status = ctx.status;

			// The meter is given the elapsed time, the error flag, the HTTP status and whether any
			// SQL ran.
			MeterService.getInstance().add(tx.service, tx.elapsed, tx.error != 0, tx.status, tx.sqlCount > 0);
			
			profile.oid = secu.OID;
			profile.transaction = tx;
			profile.time = tx.endTime;

			DataProfileAgent.sendProfile(ctx, profile, thro == REJECT);
			
		} catch (Throwable e) {
			Logger.println("WA176", "" + e, e);
		}
	}

	/**
	 * Uses the text after the last dot, so "/img/logo.png" gives "png". When there is no dot or
	 * the dot is the first character, x is at most 0 and the result is false.
	 */
	public static boolean isStaticContents(String serviceName) {
		int x = serviceName.lastIndexOf('.');
		if (x <= 0)
			return false;
		try {
			String ext = serviceName.substring(x + 1);
			Configure conf = Configure.getInstance();
			return conf.isStaticContents(ext);
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Opens a non-HTTP transaction whose name and hash come from name. It returns a LocalContext
	 * with no step, or null when disabled, already inside a context, or failing.
	 */
	public static Object startService(String name, String className, String methodName, String methodDesc, Object thisObj,
			Object[] arg) {
		Configure conf = Configure.getInstance();
		if (conf.transaction_enabled == false)
			return null;
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null) {
				return null;
			}

			ctx = new TraceContext();
			ctx.thread = Thread.currentThread();
			ctx.service_hash = HashUtil.hash(name);
			ctx.service_name = name;
			ctx.resetStartTime();
			ctx.start_cpu = SysJMX.getCurrentThreadCPU();
			ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();

			ctx.txid = KeyGen.next();

			TraceContextManager.start(ctx);

			PluginAppServiceStart.process(ctx, new HookArgs(className, methodName, methodDesc, thisObj, arg));

			return new LocalContext(ctx, null);

		} catch (Throwable t) {
			Logger.println("WA177", t);
		}
		return null;
	}

	/**
	 * Mirrors endHttpService with an AppTransaction: the meter is given status 0, and the reject
	 * flag comes from comparing the recorded exception with REJECT.
	 */
	public static void endService(Object stat, Object returnValue, Throwable th) {
		try {
			LocalContext localCtx = (LocalContext) stat;
			if (localCtx == null)
				return;
			TraceContext ctx = localCtx.context;
			if (ctx == null)
				return;
			if (th != null) {
				ctx.exception = th;
			}
			PluginAppServiceEnd.process(ctx);
			TraceContextManager.end(ctx.tx_threading_id);
			DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);

			ProfilePack profile = new ProfilePack();
			AppTransaction tx = new AppTransaction();
			tx.txid = ctx.txid;
			tx.cipher = ParamSecurity.keyHash;
			tx.endTime = DateUtil.currentTime();
			tx.elapsed = ctx.getElapsedTime();
			tx.service = ctx.service_hash;
			tx.cpuTime = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
			tx.malloc = SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc;
			tx.sqlCount = ctx.sql_count;
			tx.sqlTime = ctx.sql_time;

			if (ctx.error != 0) {
				tx.error = ctx.error;
			} else if (ctx.exception != null) {
				tx.error = StatError.getInstance().addError(ctx.exception, ctx.exception.getMessage(), ctx.service_hash,
						ctx.profile, (byte) 0, 0);
			} else if (ctx.userTransaction > 0) {
				tx.error = StatError.getInstance().addError(USERTX_NOT_CLOSE.instance, USERTX_NOT_CLOSE.instance.getMessage(), ctx.service_hash,
						ctx.profile, (byte) 0, 0);
			}
			tx.httpcCount = ctx.httpc_count;
			tx.httpcTime = ctx.httpc_time;
			
			MeterService.getInstance().add(tx.service, tx.elapsed, tx.error != 0, 0, tx.sqlCount > 0);
			
			profile.oid = SecurityMaster.getInstance().OID;
			profile.transaction = tx;
			profile.time = tx.endTime;
			DataProfileAgent.sendProfile(ctx, profile, ctx.exception == REJECT);

		} catch (Throwable t) {
			Logger.println("WA178", "service end error", t);
		}
	}

	/**
	 * Read once at class initialisation and used by startMethod on every call.
	 */
	private static Configure conf = Configure.getInstance();
	/**
	 * With no context, this optionally opens an auto transaction named after the method and marks
	 * its LocalContext as a service, so endMethod closes it through endService. The backstack
	 * option stores the caller stack, skipping two frames, as a message step. With a context, it
	 * pushes a MethodStepX whose CPU and memory starts are offsets from the transaction's start
	 * values.
	 */
	public static Object startMethod(int hash, String classMethod) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			if (conf.trace_auto_transaction_enabled) {
				Object localContext = startService(classMethod, null, null, null, null, null);
				if (localContext != null) {
					((LocalContext)localContext).service = true;
					if (conf.trace_auto_transaction_backstack_enabled) {
						String stack = ThreadUtil.getStackTrace(Thread.currentThread().getStackTrace(), 2);
						AutoServiceStartAnalyzer.put(classMethod, stack);
						MessageStep message = new MessageStep();
						message.hash = HashUtil.hash("TRANSACTION BACKSTACK");
						DataTextAgent.MESSAGE.add(message.hash, "TRANSACTION BACKSTACK");
						message.desc = stack;
						((LocalContext)localContext).context.profile.add(message);
					}
				}
				return localContext;
			} else {
				return null;
			}
		}
		MethodStepX methodStep = new MethodStepX();
		methodStep.start_time = ctx.getElapsedTime();
		methodStep.hash = hash;
		if (conf.profile_method_resource_enabled) {
			// The int casts truncate the offsets.
			methodStep.start_cpu = (int) (SysJMX.getThreadCPU(ctx.thread.getId()) - ctx.start_cpu);
			methodStep.start_mem = (int) (SysJMX.getThreadAllocBytes(ctx.thread.getId()) - ctx.start_malloc);
		}
		BuildPos.profileMethodPos(methodStep, classMethod);
		ctx.profile.push(methodStep);
		return new LocalContext(ctx, methodStep);
	}

	/**
	 * Elapsed time is the current elapsed time minus the step's start, both measured from the
	 * transaction start: a step started at 120 ms and ended at 175 ms gets 55. Passing the step to
	 * pop lets the profile match it against the push.
	 */
	public static void endMethod(Object localContext, Throwable thr) {
		if (localContext == null)
			return;
		LocalContext lctx = (LocalContext) localContext;
		if (lctx.service) {
			// auto transaction
			endService(lctx, null, thr);
			return;
		}

		MethodStepX step = (MethodStepX) lctx.step;
		if (step == null)
			return;

		TraceContext ctx = lctx.context;
		if (ctx == null)
			return;
		step.elapsed = ctx.getElapsedTime() - step.start_time;
		ctx.profile.pop(step);
	}

	/**
	 * Rehashes so that name and hash stay in step; endHttpService may still append parameter or
	 * header suffixes later.
	 */
	public static void setServiceName(String name) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || name == null)
			return;
		ctx.service_name = name;
		ctx.service_hash = HashUtil.hash(name);
	}

	/**
	 * Records DataSource objects returned by lookups and ignores anything else.
	 */
	public static void ctxLookup(Object thisObj, Object ctx) {
		if (ctx instanceof DataSource) {
			LoadedContext.put((DataSource) ctx);
		}
	}

	// jsp
	public static void jspServlet(Object[] arg) {
		// Needs at least three arguments, because the third one is the text of the step.
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;
		if (arg.length < 3)
			return;
		MessageStep step = new MessageStep();
		step.start_time = ctx.getElapsedTime();
		step.hash = HashUtil.hash("JSP");
		DataTextAgent.MESSAGE.add(step.hash, "JSP");
		step.desc = CastUtil.cString(arg[2]);
		ctx.profile.add(step);
	}

	public static void traceHelperStart(String className, String methodName, String methodDesc, Object thisObj, Object[] arg) {

		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;
		PluginTraceHelperStart.process(ctx,
				new HookArgs(className, methodName, methodDesc, thisObj, arg));
	}
	
	public static void traceHelperEnd(String className, String methodName, String methodDesc, Object thisObj,
			Object returnValue) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return;
		PluginTraceHelperEnd.process(ctx, new HookReturn(className, methodName, methodDesc, thisObj, returnValue));
	}
	
	/**
	 * The first error recorded stays in ctx.error. Later throwables are still counted by StatError
	 * but do not replace it.
	 */
	public static void exception(Throwable t) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || t==null) return;
		long hash = StatError.getInstance().addError(t, t.getMessage(),
				ctx.service_hash, ctx.profile, (byte) 0, 0);
		if (ctx.error == 0)
			ctx.error = hash;
	}

}
