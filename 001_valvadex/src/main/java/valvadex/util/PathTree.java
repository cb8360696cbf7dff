/*
 * Trie keyed by path segments. insert walks or creates one child per segment and stores the value
 * at the last node. find splits the URL on '/' and descends through it, falling back to a "*"
 * child when the exact branch yields null.
 */
package valvadex.util;

import java.util.HashMap;

/**
 * URL pattern tree. A "*" segment matches any one segment; exact segments are tried first.
 */
public class PathTree<V> {
	private static class Node<V> {
		HashMap<String, Node<V>> children = new HashMap<String, Node<V>>();
		V value;
	}

	private final Node<V> root = new Node<V>();

	public synchronized void insert(String[] path, V value) {
		Node<V> n = root;
		for (int i = 0; i < path.length; i++) {
			Node<V> c = n.children.get(path[i]);
			if (c == null) {
				c = new Node<V>();
				n.children.put(path[i], c);
			}
			n = c;
		}
		n.value = value;
	}

	public synchronized V find(String url) {
		return find(root, StringUtil.split(url, '/'), 0);
	}

	private V find(Node<V> n, String[] path, int i) {
		// Every segment is consumed here. A node without a value gives null, which lets the caller
		// go on to try "*".
		if (i == path.length)
			return n.value;
		Node<V> c = n.children.get(path[i]);
		if (c != null) {
			V v = find(c, path, i + 1);
			if (v != null)
				return v;
		}
		c = n.children.get("*");
		return c == null ? null : find(c, path, i + 1);
	}
}
