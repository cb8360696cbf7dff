package valvadex.agent;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC. The AES key is the first 16 bytes of SHA-256 over the first n/8 bytes of the given
 * key (the whole key when n is 0), so every level (32, 64, 96, 128 bits) gets a valid key. The
 * random IV goes in front of the output. A Cipher is made per call, so it is thread-safe.
 */
public class Cypher {
	private static final String MODE = "AES/CBC/PKCS5Padding";
	private SecretKeySpec key;

	public Cypher(byte[] key, int n) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(key, 0, n > 0 ? n / 8 : key.length);
			this.key = new SecretKeySpec(md.digest(), 0, 16, "AES");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public byte[] encrypt(byte[] b) {
		try {
			Cipher c = Cipher.getInstance(MODE);
			c.init(Cipher.ENCRYPT_MODE, key);
			byte[] iv = c.getIV();
			byte[] data = c.doFinal(b);
			byte[] out = new byte[iv.length + data.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(data, 0, out, iv.length, data.length);
			return out;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public byte[] decrypt(byte[] b, int off, int len) {
		try {
			Cipher c = Cipher.getInstance(MODE);
			c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(b, off, 16));
			return c.doFinal(b, off + 16, len - 16);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
