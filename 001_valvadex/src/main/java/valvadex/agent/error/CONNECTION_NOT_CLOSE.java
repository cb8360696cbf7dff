/*
 * An Error subclass whose shared instance carries the message "connection leak detected"; its
 * other constructors mirror Error's.
 */
package valvadex.agent.error;

public class CONNECTION_NOT_CLOSE extends Error {
	public static CONNECTION_NOT_CLOSE instance=new CONNECTION_NOT_CLOSE("connection leak detected");
	public CONNECTION_NOT_CLOSE() {
		super();
	}
	public CONNECTION_NOT_CLOSE(String message) {
		super(message);
	}
	public CONNECTION_NOT_CLOSE(Throwable cause) {
		super(cause);
	}
	public CONNECTION_NOT_CLOSE(String message, Throwable cause) {
		super(message, cause);
	}
}
