package valvadex.agent.boot;

import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntLinkedSet;
import valvadex.util.PathTree;
import valvadex.util.StringEnumer;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

/**
 * Service URL patterns, the twin of URLPatternDetector for the services. At the time given to
 * start, the loaded classes are walked once: ComponentsVersions records the jar versions (then
 * sent), and SearchPathMap collects the Spring request mappings that normalize uses, e.g.
 * "/user/123" becomes "/user/{id}".
 */
public class ServiceURLPatternDetector extends Thread {
	private static PathTree<String> urlTable = new PathTree<String>();
	// mapped paths without a variable; they are already normal
	private static IntLinkedSet plainUrlSet = new IntLinkedSet();
	private static IntLinkedSet noNeedSet = new IntLinkedSet(1025, 1f).setMax(5000);
	private static IntKeyLinkedMap<String> parsedSet = new IntKeyLinkedMap<String>(1007, 1f).setMax(1000);

	private long time;

	public static void start(long time) {
		ServiceURLPatternDetector t = new ServiceURLPatternDetector();
		t.time = time;
		t.setDaemon(true);
		t.setName(ThreadUtil.getName(t));
		t.start();
	}

	public void run() {
		long wait = time - System.currentTimeMillis();
		if (wait > 0)
			ThreadUtil.sleep(wait);
		if (JavaAgent.instrumentation == null)
			return;
		SearchPathMap map = new SearchPathMap();
		Class[] classes = JavaAgent.instrumentation.getAllLoadedClasses();
		for (int i = 0; i < classes.length; i++) {
			try {
				ComponentsVersions.search(classes[i]);
				map.scan(classes[i]);
			} catch (Throwable t) {
			}
		}
		ComponentsVersions.send();

		PathTree<String> tree = new PathTree<String>();
		int count = 0;
		StringEnumer en = map.pathParamUrlSet.elements();
		while (en.hasMoreElements()) {
			String path = en.nextString();
			String[] nodes = StringUtil.split(path, '/');
			for (int k = 0; k < nodes.length; k++) {
				if (nodes[k].startsWith("{"))
					nodes[k] = "*";
			}
			// a lone wildcard would match every one-segment URL
			if (nodes.length == 0 || (nodes.length == 1 && "*".equals(nodes[0])))
				continue;
			tree.insert(nodes, path);
			count++;
		}
		urlTable = tree;
		plainUrlSet = map.noPathParamUrlHashSet;
		noNeedSet.clear();
		parsedSet.clear();
		Logger.println("WA138", "service url patterns " + count);
	}

	public static String normalize(String uri) {
		if (StringUtil.isEmpty(uri))
			return uri;
		int hash = uri.hashCode();
		if (plainUrlSet.contains(hash) || noNeedSet.contains(hash))
			return uri;
		String newUri = parsedSet.get(hash);
		if (newUri != null)
			return newUri;
		newUri = urlTable.find(uri);
		if (newUri == null) {
			noNeedSet.put(hash);
			return uri;
		}
		parsedSet.put(hash, newUri);
		return newUri;
	}
}
