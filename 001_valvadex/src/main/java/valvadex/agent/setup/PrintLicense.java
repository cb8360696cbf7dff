/*
 * Prints the pcode and security-key length parsed from the first argument, read as a license file
 * if that path is readable and otherwise used as license text; with no argument it prints nothing.
 */
package valvadex.agent.setup;

import java.io.File;

import valvadex.lang.License;
import valvadex.util.ArrayUtil;
import valvadex.util.FileUtil;

public class PrintLicense {
	public static void main(String[] args) {
		if (args.length == 0)
			return;
		System.setProperty("valvadex.disabled", "true");
		String txt = args[0];
		if (new File(txt).canRead()) {
			txt = FileUtil.load(new File(txt), "UTF-8");
		}
		License.Key key = License.getKey(txt.trim());

		System.out.println("\tPCODE : " + key.pcode);
		System.out.println("\tSECURITY_KEY : " + ArrayUtil.len(key.security_key) + " bytes");
	}
}
