package valvadex.agent.trace.pstmt;

import java.lang.reflect.Method;

public class Oracle_T4CPreparedStatement extends Accessor {
	public String name() {
		return "oracle.jdbc.driver.T4CPreparedStatement";
	}

	// the class is package-private, so the public getter needs setAccessible
	protected String get(Object o) throws Exception {
		Method m = o.getClass().getMethod("getOriginalSql");
		m.setAccessible(true);
		return (String) m.invoke(o);
	}
}
