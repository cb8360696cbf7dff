package valvadex.agent.proxy;

/**
 * An HTTP client library seen through its own class loader. getHost and getPort take the target
 * (or the request where it carries the target), getStatus and getStatusReason the response.
 * Failures are thrown as unchecked exceptions.
 */
public interface IHttpClient {
	public String getHost(Object hostOrReq);

	public int getPort(Object hostOrReq);

	public String getURI(Object req);

	public void addHeader(Object req, String key, String value);

	public int getStatus(Object res);

	public String getStatusReason(Object res);
}
