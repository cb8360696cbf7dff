package valvadex.agent.error;

/**
 * Extends Error so catch (Exception) does not catch it. The shared instance keeps the stack
 * trace captured at its creation.
 */
public class USERTX_NOT_CLOSE extends Error {
	public static USERTX_NOT_CLOSE instance = new USERTX_NOT_CLOSE(
			"Missing Commit/Rollback Error");

	public USERTX_NOT_CLOSE() {
		super();
	}

	public USERTX_NOT_CLOSE(String message) {
		super(message);
	}

	public USERTX_NOT_CLOSE(Throwable cause) {
		super(cause);
	}

	public USERTX_NOT_CLOSE(String message, Throwable cause) {
		super(message, cause);
	}

}
