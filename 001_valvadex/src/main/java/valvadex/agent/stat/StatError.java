/*
 * Counts thrown errors per error class and service and ships the counts on a timer. Both addError
 * variants hash the class name, register that text with DataTextAgent.ERROR, and bump an ErrorRec
 * keyed by class hash and service hash in a table capped at 500 records. The first hit on a record
 * also sends an ErrorSnapPack1 carrying the profile steps and stack. TimingSender calls send,
 * which drains the table into one StatErrorPack, so records created after a drain take a new
 * snapshot.
 */
package valvadex.agent.stat;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.IProfileCollector;
import valvadex.agent.util.StackDumpUtil;
import valvadex.lang.pack.ErrorSnapPack1;
import valvadex.lang.pack.StatErrorPack;
import valvadex.lang.pack.StatErrorPack.ErrorRec;
import valvadex.lang.step.Step;
import valvadex.util.BitUtil;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.StringUtil;

public class StatError {
	private static StatError instance;

	public static synchronized StatError getInstance() {
		if (instance == null) {
			instance = new StatError();
		}
		return instance;
	}

	private final int TABLE_MAX_SIZE = 500;
	private final LongKeyLinkedMap<StatErrorPack.ErrorRec> table = new LongKeyLinkedMap<StatErrorPack.ErrorRec>(
			TABLE_MAX_SIZE + 1, 1.0f).setMax(TABLE_MAX_SIZE);

	/**
	 * Snapshot sequence numbers come from KeyGen; a nonzero ErrorRec.snapSeq marks a record that
	 * has already had its snapshot.
	 */
	private long nextErrorSnapSeq() {
		return KeyGen.next();
	}

	/**
	 * Text-message entry point: the message is trimmed, cut to 200 characters, hashed and
	 * registered as error text before delegating. A null message delegates with message hash 0.
	 */
	public long addError(Throwable thr, String msg, int txUrlHash, IProfileCollector profile, byte type, int hash) {
		if (msg == null)
			return addError(thr, 0, txUrlHash, profile, type, hash);
		msg = StringUtil.trimEmpty(msg);
		msg = StringUtil.truncate(msg, 200);
		int msgHash = HashUtil.hash(msg);

		DataTextAgent.ERROR.add(msgHash, msg);
		return addError(thr, msgHash, txUrlHash, profile, type, hash);
	}

	/**
	 * Records one occurrence and returns BitUtil.composite(classHash, msgHash), or 0 if anything
	 * throws, such as a null thr. It is synchronized because send reads and clears the same table.
	 */
	public synchronized long addError(Throwable thr, int msgHash, int txUrlHash, IProfileCollector profile, byte type, int hash) {
		try {
			String className = thr.getClass().getName();
			// Only the exact SQLException class gets its vendor error code appended, for example
			// "java.sql.SQLException(1017)". That way different codes are counted as different
			// error classes. Subclasses keep their plain name. The code is read by reflection: on
			// Java 9 and later java.sql is not visible from the boot class path.
			if (className.equals("java.sql.SQLException")) {
				className = new StringBuffer().append(className).append("(")
						.append(thr.getClass().getMethod("getErrorCode").invoke(thr)).append(")").toString();
			}
			int classHash = HashUtil.hash(className);
			DataTextAgent.ERROR.add(classHash, className);

			long key = BitUtil.composite(classHash, txUrlHash);
			ErrorRec rec = table.get(key);
			// The message hash is set here and again when the snapshot is taken; apart from that,
			// later occurrences with other messages only add to count.
			if (rec == null) {
				rec = new ErrorRec();
				table.put(key, rec);
				rec.classHash = classHash;
				rec.service = txUrlHash;
				rec.msg = msgHash;
			}
			// Takes at most one snapshot per record. snapSeq is assigned before the pack is sent,
			// so a failed send does not lead to another attempt for this record.
			if (rec.snapSeq == 0 && conf.error_snap_enabled) {
				try {
					ErrorSnapPack1 p = new ErrorSnapPack1();
					rec.snapSeq = p.seq = nextErrorSnapSeq();
					rec.msg = msgHash;
					if (profile != null)
						p.setProfile(profile.getStep4Error());
					// Errors whose class name starts with "valvadex.agent.error" get no stack trace.
					if (!className.startsWith("valvadex.agent.error"))
						p.setStack(
								StackDumpUtil.getStack(thr, Configure.getInstance().trace_error_callstack_depth));

					p.append_type = type;
					p.append_hash = hash;
					DataPackSender.send(p);
				} catch (Throwable e) {
				}
			}
			rec.count++;

			return BitUtil.composite(classHash, msgHash);
		} catch (Throwable e) {
		}
		return 0;
	}

	/**
	 * Database-error variant: dbc is stored as the message hash, the steps arrive ready-made, and
	 * the stack is dumped only when stackTrace is true. Exceptions while building the snapshot are
	 * printed; any other failure is swallowed.
	 */
	public synchronized void addError(Throwable thr, int dbc, int service, Step[] steps, boolean stackTrace) {
		try {
			String className = thr.getClass().getName();

			if (className.equals("java.sql.SQLException")) {
				className = new StringBuffer().append(className).append("(")
						.append(thr.getClass().getMethod("getErrorCode").invoke(thr)).append(")").toString();
			}
			int classHash = HashUtil.hash(className);
			int msgHash = dbc;

			DataTextAgent.ERROR.add(classHash, className);

			long key = BitUtil.composite(classHash, service);
			ErrorRec rec = table.get(key);
			if (rec == null) {
				rec = new ErrorRec();
				table.put(key, rec);
				rec.classHash = classHash;
				rec.service = service;
				rec.msg = msgHash;
			}
			if (rec.snapSeq == 0 && conf.error_snap_enabled) {
				try {
					ErrorSnapPack1 p = new ErrorSnapPack1();
					rec.snapSeq = p.seq = nextErrorSnapSeq();
					rec.msg = msgHash;
					if (steps != null)
						p.setProfile(steps);
					if (stackTrace) {
						StackTraceElement[] stack = thr.getStackTrace();
						// skip the two topmost frames
						if (stack.length > 2) {
							StackTraceElement[] newStack = new StackTraceElement[stack.length - 2];
							System.arraycopy(stack, 2, newStack, 0, newStack.length);
							stack = newStack;
						}
						p.setStack(StackDumpUtil.stack(stack, Configure.getInstance().trace_error_callstack_depth));
					}
					DataPackSender.send(p);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			rec.count++;

		} catch (Throwable e) {
		}
	}

	Configure conf = Configure.getInstance();

	/**
	 * Holding the lock keeps addError from changing a record between the copy and the clear; an
	 * empty table sends nothing.
	 */
	protected synchronized void send(long now) {
		if (table.size() == 0)
			return;
		try {
			List<ErrorRec> out = new ArrayList<ErrorRec>(table.size() + 10);
			Enumeration<ErrorRec> en = table.values();
			while (en.hasMoreElements()) {
				out.add(en.nextElement());
			}
			table.clear();

			StatErrorPack statError = new StatErrorPack().setRecords(out);
			statError.time = now;
			DataPackSender.send(statError);

		} catch (Exception e) {
			Logger.println("StatError", e.toString());
		}
	}

	protected void clear() {
		table.clear();
	}

	/**
	 * Creating the singleton starts the shared TimingSender thread through this initializer.
	 */
	private TimingSender timer = TimingSender.getInstance();
}
