/*
 * Holds a key read from paramkey.txt under the valvadex.home directory. It uses the key to
 * XOR-mask byte arrays and to check supplied keys. reload creates the file with a random
 * six-character key when it is absent.
 */
package valvadex.agent;

import java.io.File;

import valvadex.lang.ref.BYTE;
import valvadex.util.CompareUtil;
import valvadex.util.FileUtil;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;

public class ParamSecurity {
	private static long lasttime = -1;

	public static void reload() {
		String home = System.getProperty("valvadex.home", ".");
		File f = new File(home, "paramkey.txt");
		// The file's modification time is the change marker. A missing file reports 0, which
		// differs from the initial -1, so the first call proceeds.
		if (f.lastModified() == lasttime) {
			return;
		}
		if (f.exists() == false) {
			byte[] b = getKey();
			FileUtil.save(f, b);
			lasttime = f.lastModified();
			key = b;
			keyHash = HashUtil.hash(key);
		} else {
			lasttime = f.lastModified();
			byte[] b = FileUtil.readAll(f);
			// An unreadable or blank file falls back to the built-in default key.
			if (b == null) {
				key = "VALVADEX".getBytes();
			} else {
				String k = new String(b).trim();
				if (k.length() == 0) {
					key = "VALVADEX".getBytes();
				} else {
					key = k.getBytes();
				}
			}
			keyHash = HashUtil.hash(key);
		}
	}

	private static byte[] getKey() {
		String s = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 6; i++) {
			// The remainder lies between -35 and 35, so its absolute value is a valid index into
			// the 36 characters.
			int x = (int) Math.abs(KeyGen.next() % s.length());
			sb.append(s.charAt(x));
		}
		return sb.toString().getBytes();
	}

	private static byte[] key = "VALVADEX".getBytes();
	public static int keyHash = HashUtil.hash(key);

	public static boolean isSafe(String skey) {
		if (skey == null || skey.length() == 0) {
			return false;
		}
		return CompareUtil.equals(key, skey.getBytes());
	}

	public static byte[] encrypt(byte[] b, BYTE crc) {
		// Masks b in place, cycling through the key; with a six-byte key, index 7 uses key[1]. crc
		// folds in each plain byte before masking, and decrypt folds in each byte after unmasking,
		// so the two crc values match when the same key is used.
		for (int i = 0, j = 0; i < b.length; i++) {
			crc.value ^= b[i];
			b[i] ^= key[j];
			j = (j + 1) % key.length;
		}
		return b;

	}

	public static byte[] decrypt(byte[] b, BYTE crc, byte[] dkey) {
		for (int i = 0, j = 0; i < b.length; i++) {
			b[i] ^= dkey[j];
			crc.value ^= b[i];
			j = (j + 1) % dkey.length;
		}
		return b;
	}

	public static void main(String[] args) {
		String s = "A112fda12fafa34";
		BYTE c1 = new BYTE();
		byte[] b = encrypt(s.getBytes(), c1);
		BYTE c2 = new BYTE();
		System.out.println(new String(decrypt(b, c2, "valvadex".getBytes())));

		System.out.println("VALVADEX".getBytes().length);

		System.out.println(c1.value == c2.value);

	}
}
