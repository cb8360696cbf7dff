/*
 * Reads the Java version, the vendors and the OS name once into constants. Each version flag is a
 * prefix test, so "1.6.0_45" sets only IS_JAVA_1_6, and "11.0.2" sets none.
 */
package valvadex.util;

public class SystemUtil {
	public static final String JAVA_VERSION = System.getProperty("java.version", "");
	public static final boolean IS_JAVA_1_4 = JAVA_VERSION.startsWith("1.4");
	public static final boolean IS_JAVA_1_5 = JAVA_VERSION.startsWith("1.5");
	public static final boolean IS_JAVA_1_6 = JAVA_VERSION.startsWith("1.6");
	public static final boolean IS_JAVA_1_7 = JAVA_VERSION.startsWith("1.7");
	public static final boolean IS_JAVA_IBM = System.getProperty("java.vendor", "").indexOf("IBM") >= 0
			|| System.getProperty("java.vm.vendor", "").indexOf("IBM") >= 0;
	public static final boolean IS_AIX = System.getProperty("os.name", "").indexOf("AIX") >= 0;
}
