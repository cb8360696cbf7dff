/*
 * Decides from configuration whether a request URL bypasses throttling and whether a URL or client
 * IP is blocked. The comma-separated URL and IP settings are turned into int hash sets, plus a
 * prefix array, at class load. A registered configuration observer rebuilds them whenever the
 * combined hash of the four settings changes. isPassing answers from two bounded caches of earlier
 * results before it checks exact hashes and then prefixes, so both caches are cleared on each
 * rebuild.
 */
package valvadex.agent.trace;

import java.util.HashSet;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.IntLinkedSet;
import valvadex.util.IntSet;
import valvadex.util.StringUtil;

public class Throttle {
	// 빠른 Key Lookup을 위해 PASS된 결과를 Cache 함
	private static IntLinkedSet passed = new IntLinkedSet().setMax(10000);
	// PASS되지 않는 경우에도 빠른 Key Lookup을 위해 PASS되지 않은 결과를 Cache 함
	private static IntLinkedSet notKnown = new IntLinkedSet().setMax(10000);
	private static IntSet passingUrlSet = new IntSet(); // 설정파일의 값을 읽어서 바로 비교할 수 있도록 준비한다.
	private static String[] passingPrefix = new String[0];

	// Black List
	private static boolean blocking_enabled = false;
	private static IntSet blockingUrlSet = new IntSet(); // 설정파일의 값을 읽어서 바로 비교할 수 있도록 준비한다.
	private static IntSet blockingIPSet = new IntSet(); // 설정파일의 값을 읽어서 바로 비교할 수 있도록 준비한다.

	/**
	 * Static initializers run in textual order, so this baseline is taken before the static block
	 * builds the sets from the same settings.
	 */
	private static int valueHash = getHash(); // Configure의 값이 변경 되었는지 알기 위해.

	static { // configure 의 설정값이 바뀌는 경우 복제한 값을 교체해 줌.
		Configure conf = Configure.getInstance();
		passingUrlSet = getThrottleUrlSet(conf.throttle_passing_url, ",");
		passingPrefix = getThrottleIgnorePrefixl(conf.throttle_passing_url_prefix, ",");

		blockingUrlSet = getThrottleUrlSet(conf.throttle_blocking_url, ",");
		blockingIPSet = getThrottleIP(conf.throttle_blocking_ip, ",");
		// When both block lists are empty, isBlocking returns false without any set lookup.
		blocking_enabled = blockingUrlSet.size() > 0 || blockingIPSet.size() > 0;

		ConfObserver.add("ThrottleUtil", new Runnable() {
			public void run() {
				int newHash = getHash();
				// Only a change in the combined hash triggers a rebuild; an unchanged
				// configuration keeps the cached pass results.
				if (valueHash != newHash) {
					// 설정값이 변경 되었음.
					valueHash = newHash;
					passingUrlSet = getThrottleUrlSet(conf.throttle_passing_url, ",");
					passingPrefix = getThrottleIgnorePrefixl(conf.throttle_passing_url_prefix, ",");
					passed.clear();
					notKnown.clear();

					blockingUrlSet = getThrottleUrlSet(conf.throttle_blocking_url, ",");
					blockingIPSet = getThrottleIP(conf.throttle_blocking_ip, ",");
					blocking_enabled = blockingUrlSet.size() > 0 || blockingIPSet.size() > 0;
				}
			}
		});
	}

	public static boolean isBlocking(int urlhash, int ip) {

		if (blocking_enabled == false)
			return false;
		
		// The IP is checked before the URL, and a match on either one blocks.
		if (blockingIPSet.contains(ip))
			return true;

		if (blockingUrlSet.contains(urlhash))
			return true;

		return false;
	}

	public static boolean isPassing(int hash, String url) {
		// A hash cached in notKnown is rejected without reading url, so url is examined only when
		// neither cache knows the hash, and URLs sharing a hash always get the same answer.
		if (notKnown.contains(hash))
			return false;
		if (passed.contains(hash))
			return true;
		if (passingUrlSet.contains(hash)) {
			passed.put(hash);
			return true;
		}
		// The prefix test is a case-sensitive startsWith; for example, prefix "/static" matches
		// "/static/a.js" and also "/staticx".
		for (int i = 0; i < passingPrefix.length; i++) {
			if (url.startsWith(passingPrefix[i])) {
				passed.put(hash);
				return true;
			}
		}
		notKnown.put(hash);
		return false;
	}

	// ex) value = "/test/go,/test/stop"
	private static IntSet getThrottleUrlSet(String value, String deli) {
		IntSet set = new IntSet();
		if (value != null) {
			String[] vv = StringUtil.tokenizer(value, deli);
			if (vv == null)
				return set;
			for (String x : vv) {
				x = StringUtil.trimToEmpty(x);
				// Tokens that are empty after trimming, such as those from "a,,b" or a trailing
				// comma, are skipped.
				if (x.length() > 0) {
					set.put(HashUtil.hash(x));
				}
			}
		}
		return set;
	}

	private static IntSet getThrottleIP(String value, String deli) {
		IntSet set = new IntSet();
		if (value != null) {
			String[] vv = StringUtil.tokenizer(value, deli);
			if (vv == null)
				return set;
			for (String x : vv) {
				int ip = IPUtil.toInt(StringUtil.trimToEmpty(x));
				// An entry for which IPUtil.toInt returns 0 is not added to the set.
				if (ip != 0) {
					set.put(ip);
				}
			}
		}
		return set;
	}

	private static String[] getThrottleIgnorePrefixl(String value, String deli) {
		// A HashSet drops duplicate prefixes; the resulting array order is unspecified, which is
		// harmless because any one match passes.
		HashSet<String> set = new HashSet<String>();
		if (value != null) {
			String[] vv = StringUtil.tokenizer(value, deli);
			if (vv == null)
				return new String[0];
			for (String x : vv) {
				x = StringUtil.trimToEmpty(x);
				if (x.length() > 0) {
					set.add(x);
				}
			}
		}
		return set.toArray(new String[set.size()]);
	}

	private static int getHash() {
		Configure conf = Configure.getInstance();
		String k1 = StringUtil.trimEmpty(conf.throttle_passing_url);
		String k2 = StringUtil.trimEmpty(conf.throttle_passing_url_prefix);
		String k3 = StringUtil.trimEmpty(conf.throttle_blocking_url);
		String k4 = StringUtil.trimEmpty(conf.throttle_blocking_ip);
		// XOR folds the four settings into one int, which the observer compares with valueHash.
		return k1.hashCode() ^ k2.hashCode() ^ k3.hashCode() ^ k4.hashCode();
	}
}
