/*
 * Traces Lagom server requests and outbound calls by delegating to an ILagomTrace that is created
 * from the request's class loader on every call. start opens a new asynchronous transaction
 * context for the delegate to fill in. end asks the delegate for that context and closes it;
 * unless the context is marked as static content, it then builds a transaction summary, feeds the
 * service meter and sends the profile. startCall and endCall pass outbound calls straight to the
 * delegate.
 */
package valvadex.agent.trace;

import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.meter.MeterService;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.proxy.HttpLagomFactory;
import valvadex.agent.proxy.ILagomTrace;
import valvadex.agent.stat.StatError;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.WasTransaction;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;

public class TraceLagom {
	public static Object startCall( Object request) {
		// The delegate comes from the request's class loader, so the request must be non-null.
		ILagomTrace lagom = HttpLagomFactory.create(request.getClass().getClassLoader());
		return lagom.startCall(request);
	}

	public static void endCall(Object response, Object request) {
		ILagomTrace lagom = HttpLagomFactory.create(request.getClass().getClassLoader());
		lagom.endCall(request, response);
	}

	public static Object start(Object req) {

		ILagomTrace lagom = HttpLagomFactory.create(req.getClass().getClassLoader());
		// A fresh context is created instead of using the thread's. Its txid, start time and CPU
		// baseline are set before it is registered as asynchronous, and the allocation baseline is
		// set after.
		TraceContext ctx = new TraceContext();
		ctx.thread = Thread.currentThread();
		ctx.txid = KeyGen.next();
		ctx.resetStartTime();
		ctx.start_cpu = SysJMX.getCurrentThreadCPU();

		TraceContextManager.startAsync(ctx);
		ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();
		
		// The delegate may return a replacement request, which is what the caller receives; if the
		// delegate sets no service name, "Non-URI" is used.
		req = lagom.start(ctx, req);
		if (ctx.service_name == null) {
			ctx.service_name = "Non-URI";
		}

		return req;
		
	}


	public static void end(Object response, Object request) {
		try {
			ILagomTrace lagom = HttpLagomFactory.create(request.getClass().getClassLoader());
			// A null context means the delegate has no transaction for this request, so nothing is
			// recorded.
			TraceContext ctx = lagom.end(request, response);
			if (ctx == null) {
				return;
			}

			if (ctx.isStaticContents) {
				TraceContextManager.end(ctx.tx_threading_id);
				return;
			}

			TraceContextManager.end(ctx.tx_threading_id);

			SecurityMaster secu = SecurityMaster.getInstance();
			ctx.service_hash = HashUtil.hash(ctx.service_name);
			DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);
			ProfilePack profile = new ProfilePack();
			WasTransaction service = new WasTransaction();
			service.txid = ctx.txid;
			service.cipher = ParamSecurity.keyHash;
			service.endTime = DateUtil.currentTime();

			service.elapsed = ctx.getElapsedTime();

			service.service = ctx.service_hash;

			service.mtid = ctx.mtid;
			service.mdepth = ctx.mdepth;

			// CPU and allocation are read by id for the thread captured in start, which may not be
			// the thread running end.
			service.cpuTime = (int) (SysJMX.getThreadCPU(ctx.thread.getId()) - ctx.start_cpu);
			service.malloc = SysJMX.getThreadAllocBytes(ctx.thread.getId()) - ctx.start_malloc;

			service.sqlCount = ctx.sql_count;
			service.sqlTime = ctx.sql_time;
			service.sqlFetchCount = ctx.rs_count;
			service.sqlFetchTime = (int) ctx.rs_time;

			service.ipaddr = ctx.remoteIp;

			service.userid = ctx.userid;

			// An error already recorded during the transaction takes precedence; otherwise a
			// pending exception is recorded now.
			if (ctx.error != 0) {
				service.error = ctx.error;
			} else if (ctx.exception != null) {
				service.error = StatError.getInstance().addError(ctx.exception, ctx.exception.getMessage(),
						ctx.service_hash, ctx.profile, (byte) 0, 0);
			}

			service.userAgent = ctx.userAgent;
			service.referer = ctx.referer;
			service.httpcCount = ctx.httpc_count;
			service.httpcTime = ctx.httpc_time;
			service.mcaller = ctx.mcaller;

			service.status = ctx.status;
			MeterService.getInstance().add(service.service, service.elapsed, service.error != 0, service.status,
					service.sqlCount > 0);

			profile.oid = secu.OID;
			profile.transaction = service;
			profile.time = service.endTime;
			DataProfileAgent.sendProfile(ctx, profile, false);

		} catch (Throwable e) {
			Logger.println("WA176", ""+e, e);
		}
	}

}
