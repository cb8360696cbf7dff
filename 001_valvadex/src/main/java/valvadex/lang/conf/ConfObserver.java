package valvadex.lang.conf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.Logger;

/**
 * Runnables that Configure runs after every load that changed the settings. Each observer
 * compares the values it cares about itself. A name registered again replaces the old entry.
 */
public class ConfObserver {
	private static Map<String, Runnable> observers = new LinkedHashMap<String, Runnable>();

	public static synchronized void add(String name, Runnable r) {
		observers.put(name, r);
	}

	public static void run() {
		List<Map.Entry<String, Runnable>> list;
		synchronized (ConfObserver.class) {
			list = new ArrayList<Map.Entry<String, Runnable>>(observers.entrySet());
		}
		for (int i = 0; i < list.size(); i++) {
			try {
				list.get(i).getValue().run();
			} catch (Throwable t) {
				Logger.println("WA104", "ConfObserver " + list.get(i).getKey(), t);
			}
		}
	}
}
