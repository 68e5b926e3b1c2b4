/* Stand-in of the valvadex agent (the host, not available here): conversions. */
package valvadex.util;

public class CastUtil {
	/** The long value of a number or a decimal text; 0 for anything else. */
	public static long clong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return value == null ? 0 : Long.parseLong(value.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
