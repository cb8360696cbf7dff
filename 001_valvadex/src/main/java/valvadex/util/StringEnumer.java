/*
 * Enumeration of strings, walked with hasMoreElements then nextString.
 */
package valvadex.util;

public interface StringEnumer {
	public boolean hasMoreElements();

	public String nextString();
}
