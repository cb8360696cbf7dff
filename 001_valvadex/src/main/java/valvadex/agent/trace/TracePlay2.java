/*
 * Trace hooks for Play2 requests, whose end may run on another thread. start registers the context
 * through startAsync and keeps the IPlay2Trace adapter in the Stat's opt field so end can reuse
 * it. end lets the adapter finish and possibly replace the response, deregisters the context and
 * sends a WasTransaction profile, and it always returns the response the caller should use. Unlike
 * TraceMain, there is no enabled check or reentry check, and a new adapter is created on every
 * start.
 */
package valvadex.agent.trace;

import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.meter.MeterService;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.proxy.HttpPlay2Factory;
import valvadex.agent.proxy.IPlay2Trace;
import valvadex.agent.stat.StatError;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.WasTransaction;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;

public class TracePlay2 {
	
	public static Object start(Object req) {

		// Built for each request from the request's own class loader.
		IPlay2Trace play2 = HttpPlay2Factory.create(req.getClass().getClassLoader());

		TraceContext ctx = new TraceContext();
		ctx.thread = Thread.currentThread();
		ctx.txid = KeyGen.next();
		ctx.resetStartTime();
		ctx.start_cpu = SysJMX.getCurrentThreadCPU();
		TraceContextManager.startAsync(ctx);
		ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();
		// The adapter may return a replacement request, and that one is what the Stat keeps.
		req = play2.start(ctx, req);

		if (ctx.service_name == null) {
			ctx.service_name = "Non-URI";
		}

		TraceMain.Stat stat = new TraceMain.Stat(ctx, req, null);
		stat.isStaticContents = ctx.isStaticContents;
		stat.opt = play2;
		return stat;
	}

	public static Object end(Object stat, Object response) {

		// With no handle, the response passes through untouched.
		if(stat == null) return response;
		
		try {
			TraceMain.Stat traceStat = (TraceMain.Stat) stat;
			IPlay2Trace play2 = (IPlay2Trace) traceStat.opt;
			TraceContext ctx = traceStat.ctx;
			if (ctx == null)
				return response;

			response = play2.end(ctx, traceStat.req, response);

			if (ctx.isStaticContents) {
				TraceContextManager.end(ctx.tx_threading_id);
				return response;
			}

			TraceContextManager.end(ctx.tx_threading_id);

			SecurityMaster secu = SecurityMaster.getInstance();
			
			// Rehashed after play2.end so the hash matches the final name.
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
			// Read for the thread recorded at start, so the figures stay tied to that thread even
			// when end runs elsewhere.
			service.cpuTime = (int) (SysJMX.getThreadCPU(ctx.thread.getId()) - ctx.start_cpu);
			service.malloc = SysJMX.getThreadAllocBytes(ctx.thread.getId()) - ctx.start_malloc;
			service.sqlCount = ctx.sql_count;
			service.sqlTime = ctx.sql_time;
			service.sqlFetchCount = ctx.rs_count;
			service.sqlFetchTime = (int) ctx.rs_time;
			service.ipaddr = ctx.remoteIp;
			service.userid = ctx.userid;
			// Only an error hash or a recorded throwable counts here; an unclosed user transaction
			// is not checked.
			if (ctx.error != 0) {
				service.error = ctx.error;
			} else if (ctx.exception != null) {
				service.error = StatError.getInstance().addError(ctx.exception, ctx.exception.getMessage(), ctx.service_hash,
						ctx.profile, (byte) 0, 0);
			}
			service.userAgent = ctx.userAgent;
			service.referer = ctx.referer;
			service.httpcCount = ctx.httpc_count;
			service.httpcTime = ctx.httpc_time;
			service.mcaller = ctx.mcaller;
			service.status = ctx.status;
			
			MeterService.getInstance().add(service.service, service.elapsed, service.error != 0, service.status, service.sqlCount > 0);
			
			profile.oid = secu.OID;
			profile.transaction = service;
			profile.time = service.endTime;

			// Play2 profiles are never flagged as rejected.
			DataProfileAgent.sendProfile(ctx, profile, false);
		} catch (Throwable e) {
			Logger.println("WA176", "" + e, e);
		}
		return response;
	}

}
