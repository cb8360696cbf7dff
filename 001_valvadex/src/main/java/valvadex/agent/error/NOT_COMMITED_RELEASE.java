package valvadex.agent.error;

import java.sql.SQLException;

/**
 * A checked SQLException, unlike the other agent errors. Its constructors mirror SQLException's.
 * The shared instance has a fixed message and the stack trace captured at its creation.
 */
public class NOT_COMMITED_RELEASE extends SQLException {
	public static NOT_COMMITED_RELEASE instance = new NOT_COMMITED_RELEASE(
			"connection released without any commit/rollback");

	public NOT_COMMITED_RELEASE() {
		super();
	}

	public NOT_COMMITED_RELEASE(String reason) {
		super(reason);
	}

	public NOT_COMMITED_RELEASE(Throwable cause) {
		super(cause);
	}

	public NOT_COMMITED_RELEASE(String reason, String SQLState) {
		super(reason, SQLState);
	}

	public NOT_COMMITED_RELEASE(String reason, Throwable cause) {
		super(reason, cause);
	}

	public NOT_COMMITED_RELEASE(String reason, String SQLState, int vendorCode) {
		super(reason, SQLState, vendorCode);
	}

	public NOT_COMMITED_RELEASE(String reason, String sqlState, Throwable cause) {
		super(reason, sqlState, cause);
	}

	public NOT_COMMITED_RELEASE(String reason, String sqlState, int vendorCode,
			Throwable cause) {
		super(reason, sqlState, vendorCode, cause);
	}
}
