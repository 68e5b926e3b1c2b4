/* Stand-in of the valvadex agent (the host, not available here): the hash of a text. */
package valvadex.util;

public class HashUtil {
	public static int hash(String text) {
		return text == null ? 0 : text.hashCode();
	}
}
