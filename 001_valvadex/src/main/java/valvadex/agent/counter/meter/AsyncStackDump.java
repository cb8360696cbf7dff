/*
 * On a daemon thread, samples JVM threads whose names start with one of the configured prefixes
 * and sends the stacks of those not sitting in an ignored method. Each thread id is classified
 * once into the target or not_target set, so names are matched only for threads not yet seen. A
 * configuration observer clears both sets when async_thread_prefix changes. Each completed pass
 * stores the matched (pooled) and busy (active) thread counts in public fields.
 */
package valvadex.agent.counter.meter;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfThread;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.ActiveStackPack1;
import valvadex.util.CompareUtil;
import valvadex.util.DateUtil;
import valvadex.util.KeyGen;
import valvadex.util.LongLinkedSet;
import valvadex.util.ThreadUtil;

public class AsyncStackDump extends Thread {
	private static AsyncStackDump instance = null;

	public static final synchronized AsyncStackDump getInstance() {
		if (instance == null) {
			instance = new AsyncStackDump();
			instance.setDaemon(true);
			instance.start();
			ConfThread.valvadex(instance);
		}
		return instance;
	}

	String prefix = null;
	public int pooledThreadCount;
	public int activeThreadCount;

	public void run() {
		prefix = conf.async_thread_prefix;

		// Compares the prefix captured at startup with the current one; a change clears both sets
		// because their classification depended on the old prefix.
		ConfObserver.add("AsyncStackDum", new Runnable() {
			@Override
			public void run() {
				if (CompareUtil.equals(prefix, conf.async_thread_prefix) == false){
					target.clear();
					not_target.clear(); 
					prefix=conf.async_thread_prefix;
				} 
			}});

		while (true) {
			int interval = Math.max(2, conf.active_stack_second);
			ThreadUtil.sleep(interval * 1000);
			try {
				if (conf.async_stack_enabled) {
					process();
				}
			} catch (Throwable e) {
			}
		}
	}

	Configure conf = Configure.getInstance();
	/**
	 * Each set is configured with setMax(2000).
	 */
	LongLinkedSet target = new LongLinkedSet().setMax(2000);
	LongLinkedSet not_target = new LongLinkedSet().setMax(2000);

	public void process() {

		String[] prefixes = conf.async_thread_prefix_set;
		// An empty prefix set ends the pass early, and the counts keep their previous values.
		if (prefixes.length == 0)
			return;
		
		int pooled_count = 0; 
		int active_count = 0; 
		
		ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
		long[] threadIds = tmb.getAllThreadIds();

		for (long threadId : threadIds) {
			if (not_target.contains(threadId))
				continue;

			// Stack depth is limited to trace_active_callstack_depth; a null info, such as for a
			// thread that has ended, marks the id as not_target.
			ThreadInfo info = tmb.getThreadInfo(threadId, conf.trace_active_callstack_depth);
			if (info == null) {
				not_target.put(threadId);
				continue;
			}
			if (target.contains(threadId) == false) {
				if (isOk(info.getThreadName(), prefixes) == false) {
					not_target.put(threadId);
					continue;
				}
				target.put(threadId);
			}

			// Every matched thread counts as pooled. It counts as active only if its top frame's
			// method is not in async_thread_ignore_method, so a pool thread waiting in an ignored
			// method is pooled but not active.
			pooled_count++;
			
			// pooled
			StackTraceElement[] se = info.getStackTrace();
			if (se.length > 0 && conf.async_thread_ignore_method.contains(se[0].getMethodName())) {
				continue;
			}

			// active
			active_count++;

			ActiveStackPack1 actStack = new ActiveStackPack1();
			actStack.time = DateUtil.currentTime();
			actStack.seq = KeyGen.next();
			// Zero profile_seq and service because these stacks belong to no traced transaction.
			actStack.profile_seq = 0;
			actStack.service = 0;

			int max = Math.min(se.length, conf.trace_active_callstack_depth);
			actStack.callstack = new int[max];
			for (int i = 0; i < max; i++) {
				actStack.callstack[i] = se[i].hashCode();
				actStack.callstack_hash ^= actStack.callstack[i];
				DataTextAgent.STACK.add(actStack.callstack[i], se[i]);
			}
			DataPackSender.send(actStack, active_count % 100 == 0);

		}
		// The counts are published only at the end of a pass that ran to completion.
		this.pooledThreadCount=pooled_count;
		this.activeThreadCount=active_count;
	}

	/**
	 * True if the name starts with any prefix; an empty array gives false.
	 */
	private boolean isOk(String tname, String[] pre) {
		for (String p : pre) {
			if (tname.startsWith(p))
				return true;
		}
		return false;
	}
}
