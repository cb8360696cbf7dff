/*
 * An Error subclass with no shared instance; its four constructors pass straight through to
 * Error's.
 */
package valvadex.agent.error;

public class REQUEST_REJECT extends Error {
	public REQUEST_REJECT() {
		super();
	}

	public REQUEST_REJECT(String message) {
		super(message);
	}

	public REQUEST_REJECT(Throwable cause) {
		super(cause);
	}

	public REQUEST_REJECT(String message, Throwable cause) {
		super(message, cause);
	}
}
