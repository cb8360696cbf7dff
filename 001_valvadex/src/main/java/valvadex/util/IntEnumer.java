/*
 * Enumeration of primitive ints, walked with hasMoreElements then nextInt.
 */
package valvadex.util;

public interface IntEnumer {
	public boolean hasMoreElements();

	public int nextInt();
}
