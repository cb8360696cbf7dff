/*
 * An Error subclass whose shared instance carries the message "httpc error"; its constructors
 * mirror Error's.
 */
package valvadex.agent.error;

public class HTTPC_ERROR extends Error {
	public static HTTPC_ERROR instance=new HTTPC_ERROR("httpc error");
	public HTTPC_ERROR() {
		super();
	}
	public HTTPC_ERROR(String message) {
		super(message);
	}
	public HTTPC_ERROR(Throwable cause) {
		super(cause);
	}
	public HTTPC_ERROR(String message, Throwable cause) {
		super(message, cause);
	}
}
