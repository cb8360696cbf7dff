/*
 * Defines numeric ids for database and host metrics as short constants and builds lookup tables
 * from them by reflection when the class loads. values and names map each id to its constant name
 * and back. The static block then fills display, displayNames and unit, taking the optional INFO
 * annotation's display text and unit where given and the constant name otherwise. DbxRecord uses
 * names and values to turn a key string into a compact id and back.
 */
package valvadex.lang.pack.db;

import java.lang.reflect.Field;

import valvadex.util.CastUtil;
import valvadex.util.ClassUtil;
import valvadex.util.IntKeyMap;
import valvadex.util.StringIntMap;
import valvadex.util.StringUtil;

public class DBMX {
	/**
	 * INFO supplies the label and unit that the static block copies into display and unit; a field
	 * without it is shown under its constant name and gets no unit.
	 */
	@INFO(display = "CPU", unit = "%")
	public static final short cpu = 1;
	/**
	 * Ids are unique per constant but not contiguous (17, 22 and 52 are unused here), so a new
	 * constant needs an unused number; a shared id would make two names compete for one entry in
	 * values and display.
	 */
	public static final short cpu_sys = 2;
	public static final short cpu_usr = 3;
	public static final short cpu_wait = 4;
	public static final short cpu_steal = 5;
	public static final short cpu_irq = 6;
	public static final short mem = 7;
	public static final short swap = 8;
	public static final short disk = 9;
	public static final short netstat_est = 10;
	public static final short netstat_fin_w = 11;
	public static final short netstat_tim_w = 12;
	public static final short netstat_clo_w = 13;
	public static final short cpu_cores = 14;
	public static final short host_ip = 15;
	public static final short proc_fd = 16;

	public static final short active_session_list = 18;
	public static final short active_session_count = 19;
	public static final short total_session_count = 20;
	public static final short long_running_session_count = 21;
	public static final short total_wait_count = 23;
	public static final short lock_wait_count = 24;
	@INFO(display = "total runtime", unit = "sec")
	public static final short total_runtime = 62;
	@INFO(display = "deadlock count(sigma)", unit = "count")
	public static final short deadlock_count = 25;
	/**
	 * Each _delta id pairs with a cumulative counterpart: the sigma constant is labelled as a
	 * running count and the delta one per second, e.g. commit_count 26 with commit_count_delta 54.
	 */
	@INFO(display = "deadlock count", unit = "/s")
	public static final short deadlock_count_delta = 53;
	@INFO(display = "commit count(sigma)", unit = "count")
	public static final short commit_count = 26;
	@INFO(display = "commit count", unit = "/s")
	public static final short commit_count_delta = 54;
	@INFO(display = "rollback count(sigma)", unit = "count")
	public static final short rollback_count = 60;
	@INFO(display = "rollback count", unit = "/s")
	public static final short rollback_count_delta = 61;
	@INFO(display = "dml count(sigma)", unit = "count")
	public static final short dml_count = 27;
	@INFO(display = "dml count", unit = "/s")
	public static final short dml_count_delta = 55;
	@INFO(display = "blks read(sigma)", unit = "blks")
	public static final short blks_read = 28;
	@INFO(display = "blks read", unit = "blks/s")
	public static final short blks_read_delta = 56;
	@INFO(display = "blks hit(sigma)", unit = "blks")
	public static final short blks_hit = 29;
	@INFO(display = "blks hit", unit = "blks/s")
	public static final short blks_hit_delta = 57;
	@INFO(display = "blks hit ratio", unit = "%")
	public static final short blks_hit_ratio = 30;
	public static final short table_hit_ratio = 31;
	public static final short index_hit_ratio = 32;
	@INFO(display = "check point(sigma)", unit = "count")
	public static final short check_point = 33;
	@INFO(display = "check point", unit = "/s")
	public static final short check_point_delta = 58;

	public static final short vacuum_running = 34;
	public static final short vacuum_running_count = 59;
	public static final short pid = 35;
	public static final short runtime = 36;

	public static final short application_name = 37;
	public static final short usename = 38;
	public static final short wait_event = 39;
	public static final short state = 40;
	public static final short query = 41;

	public static final short datid = 42;
	public static final short datname = 43;
	public static final short relid = 44;
	public static final short phase = 45;
	public static final short heap_blks_total = 46;
	public static final short heap_blks_scanned = 47;
	public static final short heap_blks_vacuumed = 48;
	public static final short index_vacuum_count = 49;
	public static final short max_dead_tuples = 50;
	public static final short num_dead_tuples = 51;

	public static final short name = 63;
	public static final short setting = 64;

	public static final short dbname = 65;
	public static final short size = 66;
	public static final short tablename = 67;
	public static final short indexname = 68;
	public static final short lock_info = 69;
	public static final short locktype = 70;
	public static final short holder_pid = 71;
	public static final short holder_mode = 72;
	public static final short waiter_pid = 73;
	public static final short waiter_mode = 74;

	/* map (id ==> name) */
	public static IntKeyMap<String> values = ClassUtil.getConstantValueMap(DBMX.class, short.class);

	/* map (name ==> id) */
	public static StringIntMap names = ClassUtil.getConstantKeyMap(DBMX.class, short.class);

	/**
	 * Filled by the static block: id to the label shown for it, either the annotation's display
	 * text or else the constant name.
	 */
	public static IntKeyMap<String> display = new IntKeyMap<String>();
	/**
	 * Reverse of display, from label to id, so the label "commit count" resolves to 54 while an
	 * unannotated id resolves by its constant name.
	 */
	public static StringIntMap displayNames = new StringIntMap();

	/**
	 * Only annotated constants with a non-empty unit get an entry here; cpu_sys (2) has no unit
	 * entry.
	 */
	public static IntKeyMap<String> unit = new IntKeyMap<String>();

	static {
		// Static initializers run in textual order. values and names are declared above this
		// block, so they are already filled when the loop below reads them. Any reflection failure is
		// swallowed, leaving display and unit possibly incomplete.
		try {

			Field[] fields = DBMX.class.getDeclaredFields();

			for (int i = 0; i < fields.length; i++) {
				// Only short fields are metric ids; this type check skips the map fields of this
				// class.
				if (fields[i].getType().equals(short.class)) {

					INFO fieldAnno = fields[i].getAnnotation(INFO.class);

					// Static fields are read with a null receiver.
					Object value = fields[i].get(null);
					
					if (fieldAnno == null){
						// Without INFO the label is the constant name from values, e.g. id 2 is
						// shown as cpu_sys.
						display.put(CastUtil.cint(value), values.get(CastUtil.cint(value)));
						displayNames.put(values.get(CastUtil.cint(value)), CastUtil.cint(value));
					}else{
						String d = fieldAnno.display();
						String u = fieldAnno.unit();
						// An annotation with an empty display leaves the id out of display and
						// displayNames entirely, unlike an unannotated field, which still gets its
						// constant name.
						if(StringUtil.isNotEmpty(d)){
							display.put(CastUtil.cint(value), d);
							displayNames.put(d, CastUtil.cint(value));
						}
						if(StringUtil.isNotEmpty(u))
							unit.put(CastUtil.cint(value), u);
					}
				}
			}

		} catch (Throwable e) {
		}
	}

	/**
	 * Diagnostic entry point: prints whether values and names have equal sizes, where a difference
	 * would point to two constants sharing an id, then dumps the maps and sample lookups such as
	 * 54 giving "commit count" and "/s".
	 */
	public static void main(String[] args) {

		System.out.println((values.size() == names.size()) + " : " + values.size() + " , " + names.size());
		

		System.out.println(display);
		System.out.println(unit);
		System.out.println(values);
		System.out.println(names);

		
		System.out.println("commit_count_delta : 54 : "+display.get(54)+" : "+unit.get(54));
		System.out.println("blks_hit_delta : 57 : "+display.get(57)+" : "+unit.get(57));
		System.out.println("active_session_count : 19 : "+display.get(19)+" : "+values.get(19));
		System.out.println("total_session_count : 20 : "+display.get(20)+" : "+values.get(20));
	}
}
