/* Stand-in of the valvadex agent (the host, not available here): text helpers. */
package valvadex.util;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** The text cut to at most max characters. */
	public static String limiting(String s, int max) {
		return s == null || s.length() <= max ? s : s.substring(0, max);
	}
}
