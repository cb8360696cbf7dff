/*
 * Holds one tick of agent counters and moves it to and from the wire. write() puts the
 * AbstractPack header first, then every field in a fixed order: most integers as length-prefixed
 * decimals, floats as their 4 raw bits, apType as one byte and host_ip as a fixed 4-byte int.
 * read() takes them back in the same order and casts each decimal down to its field's width. The
 * optional parts (the slice array, the two maps and netstat) are preceded by a count or flag, so a
 * reader knows whether more bytes follow. toString() lists the fields by reflection.
 */
package valvadex.lang.pack;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.IntIntMap;

/**
 * One counter tick. The counter tasks fill it; any field may be left unset.
 */
public class CounterPack1 extends AbstractPack {
	public int duration; // sec
	public byte apType;

	public short[] active_tx_slice;
	public int active_tx_count;

	// dbc ==> count
	public IntIntMap db_num_active;
	public IntIntMap db_num_idle;

	// KB
	public int heap_tot;
	public int heap_use;
	public int heap_pending_finalization;
	public int heap_perm;

	public int gc_count;
	public long gc_time;

	public long httpc_time;
	public int httpc_count;
	public int httpc_error;

	public long cputime;
	public long starttime;

	public int service_count;
	public long service_time;
	public int service_error;
	public float tps;
	public int resp_time;

	public long sql_time;
	public int sql_count;
	public int sql_error;
	public long sql_fetch_count;
	public long sql_fetch_time;

	// %
	public float cpu;
	public float cpu_sys;
	public float cpu_usr;
	public float cpu_wait;
	public float cpu_steal;
	public float cpu_irq;
	public float cpu_proc;
	public float disk;
	public float mem;
	public float swap;

	public NETSTAT netstat;
	public int proc_fd;
	public int cpu_cores;
	public int host_ip;

	public long thread_total_started;
	public int thread_count;
	public int thread_daemon;
	public int thread_peak_count;

	public short getPackType() {
		return 769;
	}

	/**
	 * The field order here must match read() exactly.
	 */
	public void write(DataOutputX o) {
		super.write(o);
		// A decimal is one length byte plus the fewest value bytes, so a duration of 5 costs 2
		// bytes and 0 costs 1.
		o.writeDecimal(duration);
		o.writeByte(apType);
		// A null array and an empty one both write count 0, and read() turns 0 back into null.
		o.writeDecimal(active_tx_slice == null ? 0 : active_tx_slice.length);
		for (int i = 0; active_tx_slice != null && i < active_tx_slice.length; i++)
			o.writeDecimal(active_tx_slice[i]);
		o.writeDecimal(active_tx_count);
		// A null map also writes count 0. readMap(in, null) then returns null, so an empty map
		// comes back null as well.
		writeMap(o, db_num_active);
		writeMap(o, db_num_idle);
		o.writeDecimal(heap_tot);
		o.writeDecimal(heap_use);
		o.writeDecimal(heap_pending_finalization);
		o.writeDecimal(heap_perm);
		o.writeDecimal(gc_count);
		o.writeDecimal(gc_time);
		o.writeDecimal(httpc_time);
		o.writeDecimal(httpc_count);
		o.writeDecimal(httpc_error);
		o.writeDecimal(cputime);
		o.writeDecimal(starttime);
		o.writeDecimal(service_count);
		o.writeDecimal(service_time);
		o.writeDecimal(service_error);
		// Floats go out as their 4 raw IEEE bits rather than as decimals, so read() must call
		// readFloat at the same position.
		o.writeFloat(tps);
		o.writeDecimal(resp_time);
		o.writeDecimal(sql_time);
		o.writeDecimal(sql_count);
		o.writeDecimal(sql_error);
		o.writeDecimal(sql_fetch_count);
		o.writeDecimal(sql_fetch_time);
		o.writeFloat(cpu);
		o.writeFloat(cpu_sys);
		o.writeFloat(cpu_usr);
		o.writeFloat(cpu_wait);
		o.writeFloat(cpu_steal);
		o.writeFloat(cpu_irq);
		o.writeFloat(cpu_proc);
		o.writeFloat(disk);
		o.writeFloat(mem);
		o.writeFloat(swap);
		// One flag byte (1 or 0) tells the reader whether the four netstat counts follow.
		o.writeBoolean(netstat != null);
		if (netstat != null) {
			o.writeDecimal(netstat.est);
			o.writeDecimal(netstat.fin_w);
			o.writeDecimal(netstat.tim_w);
			o.writeDecimal(netstat.clo_w);
		}
		o.writeDecimal(proc_fd);
		o.writeDecimal(cpu_cores);
		// host_ip is written with writeInt, a fixed 4 bytes, not as a decimal. read() uses readInt
		// here, so changing either side alone shifts every later field.
		o.writeInt(host_ip);
		o.writeDecimal(thread_total_started);
		o.writeDecimal(thread_count);
		o.writeDecimal(thread_daemon);
		o.writeDecimal(thread_peak_count);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		// Values written from int fields come back as long and are cast down; they fit because
		// they started as ints.
		duration = (int) in.readDecimal();
		apType = in.readByte();
		int n = (int) in.readDecimal();
		active_tx_slice = n == 0 ? null : new short[n];
		for (int i = 0; i < n; i++)
			active_tx_slice[i] = (short) in.readDecimal();
		active_tx_count = (int) in.readDecimal();
		db_num_active = readMap(in, null);
		db_num_idle = readMap(in, null);
		heap_tot = (int) in.readDecimal();
		heap_use = (int) in.readDecimal();
		heap_pending_finalization = (int) in.readDecimal();
		heap_perm = (int) in.readDecimal();
		gc_count = (int) in.readDecimal();
		gc_time = in.readDecimal();
		httpc_time = in.readDecimal();
		httpc_count = (int) in.readDecimal();
		httpc_error = (int) in.readDecimal();
		cputime = in.readDecimal();
		starttime = in.readDecimal();
		service_count = (int) in.readDecimal();
		service_time = in.readDecimal();
		service_error = (int) in.readDecimal();
		tps = in.readFloat();
		resp_time = (int) in.readDecimal();
		sql_time = in.readDecimal();
		sql_count = (int) in.readDecimal();
		sql_error = (int) in.readDecimal();
		sql_fetch_count = in.readDecimal();
		sql_fetch_time = in.readDecimal();
		cpu = in.readFloat();
		cpu_sys = in.readFloat();
		cpu_usr = in.readFloat();
		cpu_wait = in.readFloat();
		cpu_steal = in.readFloat();
		cpu_irq = in.readFloat();
		cpu_proc = in.readFloat();
		disk = in.readFloat();
		mem = in.readFloat();
		swap = in.readFloat();
		// Cleared first so that a pack read twice does not keep an earlier netstat when this
		// tick's flag is 0.
		netstat = null;
		if (in.readBoolean()) {
			netstat = new NETSTAT();
			netstat.est = (int) in.readDecimal();
			netstat.fin_w = (int) in.readDecimal();
			netstat.tim_w = (int) in.readDecimal();
			netstat.clo_w = (int) in.readDecimal();
		}
		proc_fd = (int) in.readDecimal();
		cpu_cores = (int) in.readDecimal();
		host_ip = in.readInt();
		thread_total_started = in.readDecimal();
		thread_count = (int) in.readDecimal();
		thread_daemon = (int) in.readDecimal();
		thread_peak_count = (int) in.readDecimal();
		return this;
	}

	/**
	 * One line per declared field (the form MkToStr prints).
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("CounterPack1 ").append(super.toString());
		// getDeclaredFields gives no guaranteed order, so the printed lines may not follow the
		// declaration order.
		Field[] f = CounterPack1.class.getDeclaredFields();
		for (int i = 0; i < f.length; i++) {
			if (Modifier.isStatic(f[i].getModifiers()))
				continue;
			// A field that cannot be read is left out without a message.
			try {
				Object v = f[i].get(this);
				// A short[] would print as an array reference; Arrays.toString lists its values
				// instead.
				if (v instanceof short[])
					v = Arrays.toString((short[]) v);
				toFmtString(sb, f[i].getName(), v);
			} catch (Exception e) {
			}
		}
		return sb.toString();
	}

	private static void toFmtString(StringBuilder sb, String name, Object value) {
		sb.append("\n\t").append(name).append("=").append(value);
	}
}
