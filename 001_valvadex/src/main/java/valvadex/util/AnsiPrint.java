package valvadex.util;

/**
 * ANSI colours for console lines; -Dvalvadex.ansi=false turns them off.
 */
public class AnsiPrint {
	private static final boolean enabled = !"false".equalsIgnoreCase(System.getProperty("valvadex.ansi"));

	private static String color(String code, String s) {
		return enabled ? "\u001B[" + code + "m" + s + "\u001B[0m" : s;
	}

	public static String green(String s) {
		return color("32", s);
	}

	public static String red(String s) {
		return color("31", s);
	}
}
