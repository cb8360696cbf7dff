package valvadex.lang;

/**
 * A licence text is the hex form of its bytes: an 8-byte big-endian pcode, then the security key.
 */
public class License {
	public static class Key {
		public long pcode;
		public byte[] security_key = new byte[0];
	}

	/**
	 * Text that is not such hex (or too short to hold a key) gives pcode 0, so no session opens.
	 */
	public static Key getKey(String text) {
		Key key = new Key();
		String s = text.trim();
		int n = s.length() / 2;
		if (s.length() % 2 != 0 || n <= 8)
			return key;
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				return key;
			b[i] = (byte) (hi << 4 | lo);
		}
		for (int i = 0; i < 8; i++)
			key.pcode = key.pcode << 8 | (b[i] & 0xff);
		key.security_key = new byte[n - 8];
		System.arraycopy(b, 8, key.security_key, 0, n - 8);
		return key;
	}
}
