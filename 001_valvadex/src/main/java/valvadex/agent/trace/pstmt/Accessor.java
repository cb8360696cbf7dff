/*
 * Base for per-driver readers of a prepared statement's SQL; the first exception from get()
 * disables that accessor for good, is logged, and every later call returns null.
 */
package valvadex.agent.trace.pstmt;

import valvadex.agent.Logger;

public abstract class Accessor {
	protected boolean enabled = true;

	public abstract String name();

	protected abstract String get(Object o) throws Exception;

	public String getSql(Object o) {
		try {
			if (enabled == false)
				return null;
			return get(o);
		} catch (Throwable t) {
			enabled = false;
			Logger.println("JDBC-ATT", this.getClass().getName() + " : " + t);
			return null;
		}
	}
}
