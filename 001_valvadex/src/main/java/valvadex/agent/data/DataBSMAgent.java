/*
 * Buffers BsmRecord entries built from trace contexts and ships them in batches as a BsmRecordPack
 * from one daemon thread. The thread wakes every 4 seconds, or sooner once 1000 records are
 * queued. It swaps the list out under the lock and sends it outside the lock.
 */
package valvadex.agent.data;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.conf.ConfThread;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.bsm.BsmRecord;
import valvadex.lang.pack.bsm.BsmRecordPack;
import valvadex.util.HashUtil;
import valvadex.util.ThreadUtil;

public class DataBSMAgent extends Thread {
	private static DataBSMAgent instance;

	/**
	 * Synchronized, so only one worker is ever created, started and handed to ConfThread.
	 */
	public synchronized static DataBSMAgent getInstance() {
		if (instance == null) {
			instance = new DataBSMAgent();
			instance.setDaemon(true);
			instance.start();
			ConfThread.valvadex(instance);
		}
		return instance;
	}

	private List<BsmRecord> queue = new ArrayList<BsmRecord>(1100);
	private final Object lock = new Object();

	public void add(BsmRecord r) {
		synchronized (lock) {
			queue.add(r);

			if (queue.size() >= 1000) {
				lock.notifyAll();
			}
		}
	}
	public static void traceBsm(TraceContext ctx) {
		BsmRecord tx=new BsmRecord();
		tx.url=ctx.service_hash;
		tx.referer=ctx.referer;
		tx.userAgent=ctx.userAgent;
		if(ctx.login!=null){
			// The login text is kept in DataTextAgent.LOGIN under its hash, and the record stores
			// only that hash.
			tx.login=HashUtil.hash(ctx.login);
			DataTextAgent.LOGIN.add(tx.login, ctx.login);
		}

		tx.userId=ctx.userid;
		tx.elapsed=ctx.getElapsedTime();
		DataBSMAgent.getInstance().add(tx);
	}
	public void run() {
		while (true) {
			try {
				synchronized (lock) {
					try {
						lock.wait(4000);
					} catch (InterruptedException e) {
					}
				}
				process();
			} catch (Throwable e) {
				// On any error the pending records are dropped, and the loop pauses 100 ms before
				// waiting again.
				queue.clear();
				ThreadUtil.sleep(100);
			}
		}
	}

	private void process() {

		if (queue.size() == 0)
			return;

		
		List<BsmRecord> items;
		synchronized (lock) {
			items = queue;
			queue = new ArrayList<BsmRecord>(1100);
		}

		
		BsmRecordPack p=new BsmRecordPack();
		p.time=System.currentTimeMillis();
		p.setRecords(items);
		
		DataPackSender.send(p);	

	}

}
