package valvadex.util;

/**
 * Command line tokens; get(key) gives the token after key.
 */
public class ShellArg {
	private final String[] args;

	public ShellArg(String[] args) {
		this.args = args;
	}

	public String get(String key) {
		for (int i = 0; i < args.length - 1; i++) {
			if (key.equals(args[i]))
				return args[i + 1];
		}
		return null;
	}
}
