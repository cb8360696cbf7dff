package valvadex.lang.conf;

import java.util.Iterator;

import valvadex.org.json.JSONObject;

public class ConfigValueUtil {
	/**
	 * The agent option {"key":value,...} becomes system properties, so it overrides the settings
	 * file. Anything that is not a JSON object is ignored: this never throws.
	 */
	public static void jsonToSystemProperties(String json) {
		try {
			JSONObject o = new JSONObject(json);
			Iterator<String> keys = o.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				System.setProperty(key, String.valueOf(o.get(key)));
			}
		} catch (Throwable t) {
		}
	}
}
