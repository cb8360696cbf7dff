/*
 * Prints the banner resource as UTF-8, or the word valvadex when the resource is missing; any
 * error is swallowed.
 */
package valvadex.util.logo;

import java.io.InputStream;

import valvadex.util.FileUtil;

/**
 * Startup banner. The resource name comes from -Dvalvadex.logo, default "valvadex.logo".
 */
public class Logo {
	public static void print() {
		InputStream in = null;
		try {
			in = Logo.class.getResourceAsStream(System.getProperty("valvadex.logo", "valvadex.logo"));
			byte[] b = in == null ? null : FileUtil.readAll(in);
			System.out.println(b == null ? "valvadex" : new String(b, "UTF-8"));
		} catch (Throwable t) {
		} finally {
			FileUtil.close(in);
		}
	}
}
