/*
 * Holds one database metrics row as two maps: main keys values by DBMX id, and addhoc keys values
 * by name for keys that have no DBMX id. Both maps are created lazily on the first put that needs
 * them, so either may be null. Lookups by name or by id check main first and fall back to addhoc.
 * write and read exchange a format byte followed by the two maps in that order.
 */
package valvadex.lang.pack.db;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.lang.value.ValueEnum;
import valvadex.util.IntEnumer;
import valvadex.util.StringEnumer;

public class DbxRecord {
	private IntMapValue main = null;
	private MapValue addhoc = null;

	public void put(int mxid, Value value) {
		if (main == null)
			main = new IntMapValue();
		main.put(mxid, value);
	}

	public void put(int mxid, int value) {
		if (main == null)
			main = new IntMapValue();
		main.put(mxid, new DecimalValue(value));
	}

	public void put(int mxid, float value) {
		if (main == null)
			main = new IntMapValue();
		main.put(mxid, new FloatValue(value));
	}

	public void put(int mxid, String value) {
		if (main == null)
			main = new IntMapValue();
		main.put(mxid, new TextValue(value));
	}

	public void put(String key, Value value) {
		// A name found in DBMX.names goes into main under its id, e.g. "commit_count" is stored at
		// 26. A lookup result of 0, which no DBMX constant uses, sends the value to addhoc under
		// the raw name.
		short mxid = (short) DBMX.names.get(key);
		if (mxid == 0) {
			if (addhoc == null)
				addhoc = new MapValue();
			addhoc.put(key, value);
		} else {
			if (main == null)
				main = new IntMapValue();
			main.put(mxid, value);
		}
	}

	public Value get(String key) {
		// Resolves the name to an id first, so a value put under a known name is found in main,
		// while names with no id are found in addhoc.
		short mxid = (short) DBMX.names.get(key);
		Value value = null;
		if (main != null)
			value = main.get(mxid);
		if (value == null && addhoc != null)
			value = addhoc.get(key);
		return value;
	}

	public Value get(int mxid) {
		Value value = null;
		if (main != null)
			value = main.get(mxid);
		// Falls back to addhoc only under the id's constant name; an id with no name in
		// DBMX.values finds nothing there.
		if (value == null && addhoc != null) {
			String key = DBMX.values.get(mxid);
			if (key != null)
				value = addhoc.get(key);
		}
		return value;
	}

	public int getInt(String key) {
		Value v = get(key);
		if (v instanceof Number)
			return ((Number) v).intValue();
		return 0;
	}

	/**
	 * Lists main's keys as constant names, or as the decimal id when the id has no name (id 999
	 * becomes "999"), followed by all addhoc keys.
	 */
	public List<String> keys() {
		List<String> out = new ArrayList<String>();
		if (main != null) {
			IntEnumer en = main.keys();
			while (en.hasMoreElements()) {
				int mxid = en.nextInt();
				String name = DBMX.values.get(mxid);
				if (name == null)
					out.add(Integer.toString(mxid));
				else
					out.add(name);
			}
		}
		if (addhoc != null) {
			StringEnumer se = addhoc.keys();
			while (se.hasMoreElements()) {
				out.add(se.nextString());
			}
		}
		return out;
	}

	public DbxRecord write(DataOutputX out) {
		// Leading format byte; read skips it without checking its value.
		out.writeByte(1);
		out.writeValue(this.main);
		out.writeValue(this.addhoc);
		return this;
	}

	public DbxRecord read(DataInputX in) {
		in.readByte();
		Value v = in.readValue();
		// Any value type other than INT_MAP or MAP leaves that map null, so later puts recreate it.
		this.main = (v.getValueType() == ValueEnum.INT_MAP ? (IntMapValue) v : null);
		v = in.readValue();
		this.addhoc = (v.getValueType() == ValueEnum.MAP ? (MapValue) v : null);
		return this;
	}
}
