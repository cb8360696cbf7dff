package valvadex.agent.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DumpUtil {

	/**
	 * A new file ${valvadex.home}/dump/prefix.yyyyMMdd_HHmmss_SSS.txt; the directory is made when
	 * missing.
	 */
	public static File getDumpFile(String prefix) {
		File dir = new File(System.getProperty("valvadex.home", "."), "dump");
		dir.mkdirs();
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
		return new File(dir, prefix + "." + time + ".txt");
	}
}
