/*
 * Samples the call stacks of in-flight traced transactions on a daemon thread and also serves
 * on-demand views of them. Every max(2, active_stack_second) seconds, when active_stack_enabled is
 * set, process walks the TraceContextManager contexts. For each one it appends an ActiveStackStep
 * to the transaction's profile and sends an ActiveStackPack1 whose frames are stored as hashes,
 * with their texts registered in DataTextAgent.STACK. The static methods read the same contexts
 * without the thread: getActiveTxList returns column lists for every transaction, and
 * getCurrentStackDetail returns one transaction's metrics and full stack text.
 */
package valvadex.agent.counter.meter;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfThread;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.ThreadStateEnum;
import valvadex.lang.pack.ActiveStackPack1;
import valvadex.lang.step.ActiveStackStep;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

public class ActiveStackDump extends Thread {
	private static ActiveStackDump instance = null;

	/**
	 * First call creates the daemon thread, starts it and passes it to ConfThread.valvadex; later
	 * calls return the same thread.
	 */
	public static final synchronized ActiveStackDump getInstance() {
		if (instance == null) {
			instance = new ActiveStackDump();
			instance.setDaemon(true);
			instance.start();
			ConfThread.valvadex(instance);
		}
		return instance;
	}

	public void run() {
		while (true) {
			// Re-read on every pass, so a changed setting applies to the next sleep; values below
			// 2 become 2 seconds.
			int interval = Math.max(2, conf.active_stack_second);
			ThreadUtil.sleep(interval * 1000);
			// Any throwable from a pass is discarded so sampling continues.
			try {
				if (conf.active_stack_enabled) {
					process();
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Field initializers run in the constructor, so conf is set before getInstance starts the
	 * thread.
	 */
	Configure conf = Configure.getInstance();

	public void process() {
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		// Counts processed contexts; the second argument to send is true on every 100th one.
		int sent = 0;
		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			if (ctx == null) continue;
			sent++;
			ActiveStackPack1 actStack = new ActiveStackPack1();
			actStack.seq = KeyGen.next();
			actStack.profile_seq = ctx.txid;
			actStack.service = ctx.service_hash;
			// 주기를 기록
			ctx.profileActive++;
			// The step carries the pack's seq, which links the profile entry to the stack that was
			// sent.
			ActiveStackStep step = new ActiveStackStep(actStack.seq);
			step.hasCallstack = true;

			StackTraceElement[] se = ctx.thread.getStackTrace();
			actStack.time = DateUtil.currentTime();
			// The same elapsed value is stored in the pack and as the step's start_time.
			actStack.elapsed = step.start_time = ctx.getElapsedTime();

			ctx.profile.addTail(step);

			// Depth is capped at trace_active_callstack_depth; 40 frames with a depth of 30 keeps
			// the top 30.
			int max = Math.min(se.length, conf.trace_active_callstack_depth);
			actStack.callstack = new int[max];
			for (int i = 0; i < max; i++) {
				// Frames travel as hash codes. XOR makes callstack_hash independent of frame
				// order, and each frame's text is registered under its hash.
				actStack.callstack[i] = se[i].hashCode();
				actStack.callstack_hash ^= actStack.callstack[i];
				DataTextAgent.STACK.add(actStack.callstack[i], se[i]);
			}
			DataPackSender.send(actStack, sent % 100 == 0);
		}
	}

	/**
	 * Column layout: each named list gets one entry per non-null context, so index i across all
	 * lists is the same transaction; with no contexts all lists are empty.
	 */
	public static MapValue getActiveTxList() {
		MapValue out = new MapValue();

		ListValue time = out.newList("time");
		ListValue tx_hash = out.newList("tx_hash");
		ListValue tx_name = out.newList("tx_name");
		ListValue profile = out.newList("profile");
		ListValue ip = out.newList("ip");
		ListValue userid = out.newList("userid");

		ListValue elapsed = out.newList("elapsed");
		ListValue cputime = out.newList("cputime");
		ListValue malloc = out.newList("malloc");
		ListValue sqlCount = out.newList("sqlCount");
		ListValue sqlTime = out.newList("sqlTime");
		ListValue httpcCount = out.newList("httpcCount");
		ListValue httpcTime = out.newList("httpcTime");

		ListValue threadId = out.newList("threadId");
		ListValue threadStat = out.newList("threadStat");
		ListValue act_dbc = out.newList("act_dbc");
		ListValue act_sql = out.newList("act_sql");
		ListValue act_httpc = out.newList("act_httpc");

		long currentTime = DateUtil.currentTime();
		Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			if (ctx == null) continue;
			time.add(currentTime);
			tx_hash.add(ctx.service_hash);
			tx_name.add(ctx.service_name);
			profile.add(ctx.txid);
			ip.add(ctx.remoteIp);
			userid.add(ctx.userid);
			elapsed.add(ctx.getElapsedTime());
			// CPU and allocation are deltas from the values recorded at transaction start; CPU is
			// narrowed to int.
			cputime.add((int) (SysJMX.getThreadCpuTime(ctx.thread.getId()) - ctx.start_cpu));
			malloc.add(SysJMX.getThreadAllocBytes(ctx.thread.getId()) - ctx.start_malloc);
			sqlCount.add(ctx.sql_count);
			sqlTime.add(ctx.sql_time);
			httpcCount.add(ctx.httpc_count);
			httpcTime.add(ctx.httpc_time);
			threadId.add(ctx.tx_threading_id);
			threadStat.add(ThreadStateEnum.getState(ctx.thread));

			act_dbc.add(ctx.active_dbc);
			act_sql.add(ctx.active_sqlhash);
			act_httpc.add(ctx.active_httpc_hash);
		}
		return out;
	}

	
	/**
	 * Returns an empty map unless a context exists for traceId and its txid equals profile.
	 */
	public static MapValue getCurrentStackDetail(long traceId, long profile) {
		MapValue out = new MapValue();
		TraceContext ctx = TraceContextManager.getContext(traceId);
		if (ctx != null && ctx.txid == profile) {

			out.put("time", DateUtil.now());
			out.put("tx_hash", ctx.service_hash);
			out.put("tx_name", ctx.service_name);
			out.put("profile", ctx.txid);
			out.put("ip", ctx.remoteIp);
			out.put("userid", ctx.userid);
			out.put("elapsed", ctx.getElapsedTime());
			out.put("cputime", (int) (SysJMX.getThreadCpuTime(ctx.thread.getId()) - ctx.start_cpu));

			out.put("malloc", SysJMX.getThreadAllocBytes(ctx.thread.getId()) - ctx.start_malloc);
			out.put("sqlCount", ctx.sql_count);
			out.put("sqlTime", ctx.sql_time);
			out.put("httpcCount", ctx.httpc_count);
			out.put("httpcTime", ctx.httpc_time);
			out.put("threadId", ctx.tx_threading_id);
			out.put("threadStat", ThreadStateEnum.getState(ctx.thread));

			out.put("act_dbc", ctx.active_dbc);
			out.put("act_sql", ctx.active_sqlhash);			
			out.put("act_httpc", ctx.active_httpc_hash);			
			// The mtid, mdepth and mcaller entries are added only when mtid is nonzero.
			if (ctx.mtid != 0) {
				out.put("mtid", ctx.mtid);
				out.put("mdepth", ctx.mdepth);
				out.put("mcaller", ctx.mcaller);
			}

			StackTraceElement[] se = ctx.thread.getStackTrace();
			// The stack is added only when it has more than one frame; each frame becomes its
			// toString text.
			if (se != null && se.length > 1) {
				ListValue stack = new ListValue();
				for (int i = 0; i < se.length; i++) {
					stack.add(se[i].toString());
				}
				out.put("callstack", stack);
			}
		} 
		return out;
	}
}
