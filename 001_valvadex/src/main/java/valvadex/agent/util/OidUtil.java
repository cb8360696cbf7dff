package valvadex.agent.util;

import java.util.List;

import valvadex.util.CastUtil;
import valvadex.util.HashUtil;
import valvadex.util.ParamText;
import valvadex.util.StringUtil;

/**
 * Fills an object name pattern such as "{type}-{ip2}-{ip3}-{port}". Keys: type, ip, ip0..ip3 (the
 * address bytes), port (0 when unset), pid, hostname, cmd1..N (words of the java command, cmd1 being
 * the main class or jar; class names and paths are cut to their last part) and cmd (= cmd1). An
 * unknown or unset key stays as written.
 */
public class OidUtil {
	public static int mkOid(String oname) {
		return HashUtil.hash(oname);
	}

	private String ip;
	private int port;
	private int pid;
	private String hostName;
	private String type;
	private String cmd;

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String mkOname(String pattern) {
		List<String> keys = new ParamText(pattern, "{", "}").getKeyList();
		String name = pattern;
		for (int i = 0; i < keys.size(); i++) {
			String v = value(keys.get(i));
			if (v != null)
				name = name.replace("{" + keys.get(i) + "}", v);
		}
		return name;
	}

	private String value(String key) {
		if ("type".equals(key))
			return type;
		if ("ip".equals(key))
			return ip;
		if ("port".equals(key))
			return Integer.toString(port);
		if ("pid".equals(key))
			return Integer.toString(pid);
		if ("hostname".equals(key))
			return hostName;
		if (key.startsWith("ip") && ip != null)
			return word(StringUtil.tokenizer(ip, "."), CastUtil.cint(key.substring(2)));
		if ("cmd".equals(key))
			key = "cmd1";
		if (key.startsWith("cmd") && cmd != null) {
			String w = word(StringUtil.tokenizer(cmd, " "), CastUtil.cint(key.substring(3)) - 1);
			if (w == null)
				return null;
			w = w.substring(Math.max(w.lastIndexOf('/'), w.lastIndexOf('\\')) + 1);
			return w.endsWith(".jar") ? w : w.substring(w.lastIndexOf('.') + 1);
		}
		return null;
	}

	private static String word(String[] words, int i) {
		return i >= 0 && i < words.length ? words[i] : null;
	}
}
