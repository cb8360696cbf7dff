/*
 * Finds where a class was loaded from and reads version attributes from jar manifests. getLocation
 * turns the class's resource URL into a File. For a jar: URL it keeps the part before "!/";
 * otherwise it strips the class path suffix, which leaves the class directory. The public methods
 * derive a directory, a jar path or null from that File.
 */
package valvadex.util;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JarUtil {
	// the jar (or class directory) a class comes from
	private static File getLocation(Class c) {
		String res = "/" + c.getName().replace('.', '/') + ".class";
		URL url = c.getResource(res);
		if (url == null)
			return null;
		String path = url.toString();
		if (path.startsWith("jar:"))
			path = path.substring(4, path.indexOf("!/"));
		else
			path = path.substring(0, path.length() - res.length());
		try {
			return new File(new URI(path));
		} catch (Exception e) {
			try {
				// Used when the URI is rejected: it drops the scheme prefix and percent-decodes
				// the rest.
				return new File(URLDecoder.decode(path.substring(path.indexOf(':') + 1), "UTF-8"));
			} catch (Exception e2) {
				return null;
			}
		}
	}

	// directory of the jar that holds the class
	public static String getJarLocation(Class c) {
		File f = getLocation(c);
		if (f == null)
			return ".";
		return f.isFile() ? f.getAbsoluteFile().getParent() : f.getAbsolutePath();
	}

	// null when the class is not loaded from a jar
	public static String getJarFileName(Class c) {
		File f = getLocation(c);
		return f != null && f.isFile() ? f.getAbsolutePath() : null;
	}

	public static String getThisJarName(Class c) {
		return getJarFileName(c);
	}

	public static String getJarVersion(File jar) {
		JarFile jf = null;
		try {
			jf = new JarFile(jar);
			Manifest m = jf.getManifest();
			if (m == null)
				return null;
			Attributes a = m.getMainAttributes();
			// The three version attributes are tried in this order, and the first one present is
			// returned.
			String v = a.getValue("Implementation-Version");
			if (v == null)
				v = a.getValue("Specification-Version");
			if (v == null)
				v = a.getValue("Bundle-Version");
			return v;
		} catch (Exception e) {
			return null;
		} finally {
			FileUtil.close(jf);
		}
	}
}
