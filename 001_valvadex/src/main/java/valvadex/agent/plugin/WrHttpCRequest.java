/*
 * Answers host, port, path and header calls for a script from one of two sources: a non-null
 * HttpURLConnection is used when present, otherwise each call goes to the IHttpClient with the
 * stored target or request.
 */
package valvadex.agent.plugin;

import java.net.HttpURLConnection;
import java.net.URL;

import valvadex.agent.proxy.IHttpClient;

/**
 * Script view of an outgoing HTTP call, on an HttpURLConnection or on a client proxy with its
 * target and request.
 */
public class WrHttpCRequest {
	private HttpURLConnection urlCon;
	private IHttpClient httpclient;
	private Object host;
	private Object req;

	public WrHttpCRequest(HttpURLConnection urlCon) {
		this.urlCon = urlCon;
	}

	public WrHttpCRequest(IHttpClient httpclient, Object host, Object req) {
		this.httpclient = httpclient;
		this.host = host;
		this.req = req;
	}

	public Object inner() {
		return urlCon != null ? urlCon : req;
	}

	public String host() {
		return urlCon != null ? urlCon.getURL().getHost() : httpclient.getHost(host);
	}

	public int port() {
		if (urlCon == null)
			return httpclient.getPort(host);
		URL url = urlCon.getURL();
		return url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
	}

	public String uri() {
		return urlCon != null ? urlCon.getURL().getPath() : httpclient.getURI(req);
	}

	public void addHeader(String key, String value) {
		if (urlCon != null)
			urlCon.addRequestProperty(key, value);
		else
			httpclient.addHeader(req, key, value);
	}
}
