/*
 * Enumeration of primitive longs, walked with hasMoreElements then nextLong.
 */
package valvadex.util;

public interface LongEnumer {
	public boolean hasMoreElements();

	public long nextLong();
}
