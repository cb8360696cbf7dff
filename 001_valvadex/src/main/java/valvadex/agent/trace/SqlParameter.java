package valvadex.agent.trace;

import java.util.ArrayList;

/**
 * SQL text of a prepared statement and its bound parameters. Hooked statements hold one in the
 * field __wtap__; the setters and clearParameters update it through TraceSQL.
 */
public class SqlParameter {
	// indexes beyond this are not recorded
	private static final int MAX_INDEX = 1000;
	// the rendered text is cut after this many chars
	private static final int MAX_TEXT = 1000;

	public String sql;
	private ArrayList<Object> values = new ArrayList<Object>();

	public void put(int idx, Object value) {
		if (idx < 1 || idx > MAX_INDEX)
			return;
		while (values.size() < idx)
			values.add(null);
		values.set(idx - 1, value);
	}

	public void clear() {
		values.clear();
	}

	/**
	 * Values in index order, strings quoted, e.g. "10,'abc',null"; null when nothing is bound.
	 */
	public String getParam() {
		int n = values.size();
		if (n == 0)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n && sb.length() < MAX_TEXT; i++) {
			if (i > 0)
				sb.append(',');
			Object v = values.get(i);
			if (v instanceof String)
				sb.append('\'').append(v).append('\'');
			else
				sb.append(v);
		}
		if (sb.length() > MAX_TEXT) {
			sb.setLength(MAX_TEXT);
			sb.append("...");
		}
		return sb.toString();
	}
}
