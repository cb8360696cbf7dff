/*
 * File and stream helpers that swallow errors instead of throwing. close ignores null and any
 * throwable. save writes a whole byte array. readAll buffers a stream to EOF in 4 KB reads. load
 * decodes a file with a named charset. A failure shows up as a null result from readAll or load,
 * or as output that save silently never wrote.
 */
package valvadex.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.jar.JarFile;

/**
 * File helpers without checked exceptions.
 */
public class FileUtil {
	public static void close(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (Throwable t) {
		}
	}

	public static void close(Socket s) {
		try {
			if (s != null)
				s.close();
		} catch (Throwable t) {
		}
	}

	public static void close(JarFile f) {
		try {
			if (f != null)
				f.close();
		} catch (Throwable t) {
		}
	}

	public static void save(String path, byte[] b) {
		save(new File(path), b);
	}

	public static void save(File f, byte[] b) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			out.write(b);
		} catch (IOException e) {
		} finally {
			// Runs even when opening the file failed; close skips the null stream.
			close(out);
		}
	}

	// null on error
	public static byte[] readAll(File f) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(f);
			return readAll(in);
		} catch (Exception e) {
			return null;
		} finally {
			// The file stream is closed here, because the stream overload of readAll leaves
			// closing to its caller.
			close(in);
		}
	}

	// reads to EOF, the caller closes; null on error
	public static byte[] readAll(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	public static String load(File f, String charset) {
		byte[] b = readAll(f);
		if (b == null)
			return null;
		try {
			return new String(b, charset);
		} catch (IOException e) {
			// An unknown charset name ends up here, since UnsupportedEncodingException is an
			// IOException.
			return null;
		}
	}
}
