/*
 * Rewrites outgoing HTTP client URLs into registered path templates, where a template segment
 * starting with "{" is stored as the wildcard "*". Templates come from the comma-separated
 * trace_httpc_normalize_urls setting and from add() calls, and both feed one PathTree whose find()
 * gives the template for a URL. normalize() caches results by String.hashCode: hits in parsedSet,
 * misses in noNeedSet. A rebuild of the tree clears both caches.
 */
package valvadex.agent.trace.httpc;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntLinkedSet;
import valvadex.util.PathTree;
import valvadex.util.StringUtil;

public class URLPatternDetector {

	/**
	 * Hash of the last applied URL list, with null hashed as the empty string, so a configuration
	 * reload with an unchanged list skips the rebuild.
	 */
	private static int oldHash;

	private static void addUrlList(String urls) {
		if (urls == null)
			urls = "";
		int newHash = HashUtil.hash(urls);
		if (oldHash == newHash)
			return;
		oldHash = newHash;
		build(StringUtil.tokenizer(urls, ","));
	}

	/**
	 * Keeps templates registered through add() so that a rebuild from configuration still includes
	 * them; capped at 1007 entries.
	 */
	private static IntKeyLinkedMap<String> patterns = new IntKeyLinkedMap<String>().setMax(1007);

	/**
	 * A hash already present returns early, so a repeated registration costs nothing and the tree
	 * is not touched again.
	 */
	public static void add(int hash, String path) {
		synchronized (patterns) {
			if (patterns.containsKey(hash))
				return;
			patterns.put(hash, path);
		}
		String[] nodes = StringUtil.split(path, '/');
		for (int k = 0; k < nodes.length; k++) {
			if (nodes[k].startsWith("{"))
				nodes[k] = "*";
		}
		if (nodes.length == 0)
			return;
		// A template made of a single wildcard segment is not inserted; build() applies the same
		// rule.
		if (nodes.length == 1 && "*".equals(nodes[0]))
			return;

		restUrlTable.insert(nodes, path);
	}

	/**
	 * Fills a new tree and publishes it with one assignment, so normalize() never searches a
	 * half-built tree; the caches are cleared afterwards because their entries came from the old
	 * tree.
	 */
	private static void build(String[] urlList) {
		PathTree<String> tmp = new PathTree<String>();
		for (String path : urlList) {
			String[] nodes = StringUtil.split(path, '/');
			for (int k = 0; k < nodes.length; k++) {
				if (nodes[k].startsWith("{"))
					nodes[k] = "*";
			}
			if (nodes.length == 1 && "*".equals(nodes[0]))
				continue;
			tmp.insert(nodes, path);
		}
		Enumeration<String> en = patterns.values();
		while (en.hasMoreElements()) {

			String path = en.nextElement();
			String[] nodes = StringUtil.split(path, '/');
			for (int k = 0; k < nodes.length; k++) {
				if (nodes[k].startsWith("{"))
					nodes[k] = "*";
			}
			if (nodes.length == 1 && "*".equals(nodes[0]))
				continue;
			tmp.insert(nodes, path);
		}

		restUrlTable = tmp;
		noNeedSet.clear();
		parsedSet.clear();
	}

	private static PathTree<String> restUrlTable = new PathTree<String>();
	private static IntLinkedSet noNeedSet = new IntLinkedSet(1025, 1f).setMax(5000);
	private static IntKeyLinkedMap<String> parsedSet = new IntKeyLinkedMap<String>(1007, 1f).setMax(1000);

	static Configure conf = Configure.getInstance();
	static {
		try {
			addUrlList(conf.trace_httpc_normalize_urls);
			ConfObserver.add("URLPatternDetector", new Runnable() {
				public void run() {
					addUrlList(conf.trace_httpc_normalize_urls);
				}
			});
		} catch (Throwable e) {
		}
	}

	// Drops spaces, cuts at the first query/fragment marker and keeps at most 200 chars
	private static String trim(String url) {
		StringBuilder sb = new StringBuilder(url.length());
		int len = Math.min(url.length(), 200);
		for (int i = 0; i < len; i++) {
			char c = url.charAt(i);
			switch (c) {
			case ' ':
				break;
			case '?':
			case '=':
			case '+':
			case '#':
				return sb.toString();
			default:
				sb.append(c);
			}
		}
		if (sb.length() == url.length())
			return url;
		else
			return sb.toString();
	}

	public static String normalize(String url) {
		if (conf.trace_httpc_trim_enabled)
			url = trim(url);

		if (conf.trace_httpc_normalize_enabled == false || StringUtil.isEmpty(url)) {
			return url;
		}
		// Cache keys are hash codes, so two URLs with equal String.hashCode share one cached
		// result.
		if (noNeedSet.contains(url.hashCode()))
			return url;

		String newUrl = parsedSet.get(url.hashCode());
		if (newUrl != null)
			return newUrl;
		newUrl = restUrlTable.find(url);

		if (newUrl == null) {
			noNeedSet.put(url.hashCode());
			return url;
		} else {
			parsedSet.put(url.hashCode(), newUrl);
			return newUrl;
		}
	}
}
