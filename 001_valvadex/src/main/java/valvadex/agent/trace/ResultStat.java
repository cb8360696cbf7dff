package valvadex.agent.trace;

import valvadex.lang.step.SqlStepX;

/**
 * Fetch state of one open ResultSet: the SQL step that produced it, when fetching started and
 * how many rows next() has returned so far.
 */
public class ResultStat {
	// null once the fetch has been counted
	public SqlStepX step;
	public long start;
	public int count;

	public ResultStat(SqlStepX step) {
		this.step = step;
		this.start = System.currentTimeMillis();
	}
}
