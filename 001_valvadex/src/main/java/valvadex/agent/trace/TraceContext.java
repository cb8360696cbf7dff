/*
 * Holds the mutable per-transaction state that the tracer fills in: ids that link the transaction
 * to its caller, timing and resource baselines, request details, counters for SQL, result sets and
 * outgoing HTTP calls, and the collector that records its steps. Fields are public and set
 * directly, except start_time, which is read only through the elapsed-time methods. transfer
 * builds and caches a comma-separated key from mtid, the next depth and txid. setTransfer parses
 * such a key back into mtid, mdepth and mcaller. createChild copies identity and timing into a new
 * context linked through parent.
 */
package valvadex.agent.trace;

import valvadex.lang.step.SqlStepX;
import valvadex.util.Hexa32;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.KeyGen;
import valvadex.util.StringKeyLinkedMap;

public class TraceContext {

	public boolean isStaticContents;

	public long mtid;

	public int mdepth;

	public long mcaller;

	public long mcallee;

	public Thread thread;

	public long txid;

	public long tx_threading_id;

	public IProfileCollector profile;

	public long start_cpu;

	public long start_malloc;

	private long start_time;

	public int status;

	public int service_hash;

	public String service_name;

	public int remoteIp;

	public long error;

	public String http_method;

	public String http_query;

	public String http_content_type;

	public int sql_count;

	public int sql_time;

	public int sql_insert;

	public int sql_update;

	public int sql_delete;

	public int sql_select;

	public int sql_others;

	public int executed_sqlhash;

	public int active_sqlhash;

	public int active_dbc;

	public int httpc_count;

	public int httpc_time;

	public String httpc_url;

	public int active_httpc_hash;

	public String httpc_host;

	public int httpc_port;

	public long userid;

	public int userAgent;

	public String userAgentString;

	public int referer;

	public String login;

	public int userTransaction;

	public boolean debug_sql_call;

	public SqlStepX lastSqlStep;

	public int profileActive;

	public boolean jdbc_updated;

	public int jdbc_update_record;
	public int jdbc_identity;

	public int jdbc_commit;

	protected TraceContext() {

		// Each context starts with its own ProfileCollector, so a child from createChild records
		// its steps apart from its parent.
		this.profile = new ProfileCollector();
	}

	public int getElapsedTime() {
		// The cast to int keeps the elapsed milliseconds exact only up to about 24 days.
		return (int) (System.currentTimeMillis() - start_time);
	}

	public void resetStartTime() {
		this.start_time = System.currentTimeMillis();
	}

	public int getElapsedTime(long time) {
		return (int) (time - start_time);
	}

	public IntKeyLinkedMap<ResultStat> resultsql = new IntKeyLinkedMap<ResultStat>(13, 1.0f).setMax(11);
	public int rs_count;
	public long rs_time;

	public boolean db_opening;
	public Object working_rs;
	public ResultStat working_rstat;
	public StringKeyLinkedMap<Object> attr;

	public Throwable exception;

	public boolean httpc_checked;
	public TraceContext parent;

	private String transfer_id = null;

	public String transfer() {
		// Cached on the first call, so later changes to mtid, mdepth or txid do not appear in the
		// returned key.
		if (transfer_id != null)
			return transfer_id;

		StringBuffer sb = new StringBuffer(36);
		sb.append(Hexa32.toString32(mtid));
		sb.append(",");
		// The depth is sent one higher; for example, mdepth 0 puts 1 in the middle field, placing
		// the receiver one level deeper.
		sb.append(mdepth + 1);
		sb.append(",");
		sb.append(Hexa32.toString32(txid));
		transfer_id = sb.toString();
		return transfer_id;
	}

	public void setTransfer(String key) {
		int x = key.indexOf(',');
		// x > 0 requires a non-empty first field; a key without commas changes nothing, and a key
		// with only one comma sets only mtid.
		if (x > 0) {
			this.mtid = Hexa32.toLong32(key.substring(0, x));

			int y = key.indexOf(',', x + 1);
			if (y > 0) {
				// A non-numeric depth makes Integer.parseInt throw NumberFormatException, which
				// this method does not catch.
				this.mdepth = Integer.parseInt(key.substring(x + 1, y));
				this.mcaller = Hexa32.toLong32(key.substring(y + 1));
			}
		}
	}

	public void setTxid(String myid) {
		try {
			this.txid = Hexa32.toLong32(myid);

		} catch (Throwable e) {
			// An id that cannot be parsed is replaced by a freshly generated one.
			this.txid = KeyGen.next();
		}
	}

	public TraceContext createChild() {
		TraceContext child = new TraceContext();

		child.parent = this;
		child.mtid = this.mtid;
		child.mcaller = this.mcaller;
		child.thread = this.thread;
		child.txid = this.txid;
		// Sharing the parent's start_time makes the child's elapsed time count from the parent's
		// start.
		child.start_time = this.start_time;
		child.start_cpu = this.start_cpu;
		child.start_malloc = this.start_malloc;
		child.status = this.status;
		child.service_hash = this.service_hash;
		child.service_name = this.service_name;
		child.remoteIp = this.remoteIp;
		child.httpc_count = this.httpc_count;
		return child;
	}

	public static void main(String[] args) throws Exception {
		TraceContext t = new TraceContext();
		t.mtid = Long.MAX_VALUE;
		t.txid = Long.MAX_VALUE;
		
		// Prints the key length for the largest mtid and txid, the longest case for the
		// StringBuffer sized 36.
		String s = t.transfer();
		System.out.println(s.length());
	}
}
