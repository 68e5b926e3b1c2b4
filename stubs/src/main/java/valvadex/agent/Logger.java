/* Stand-in of the valvadex agent (the host, not available here): its log, on standard error. */
package valvadex.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Logger {
	private static final Map<String, Long> last = new ConcurrentHashMap<String, Long>();

	public static void println(String id, String message) {
		System.err.println("[valvadex] " + id + " " + message);
	}

	public static void println(String id, Throwable t) {
		println(id, String.valueOf(t));
	}

	public static void println(String id, String message, Throwable t) {
		println(id, message + " " + t);
	}

	/** Prints the message of id at most once every intervalSeconds. */
	public static void println(String id, int intervalSeconds, String message) {
		long now = System.currentTimeMillis();
		Long before = last.get(id);
		if (before == null || now - before >= intervalSeconds * 1000L) {
			last.put(id, now);
			println(id, message);
		}
	}

	public static void println(String id, int intervalSeconds, Throwable t) {
		println(id, intervalSeconds, String.valueOf(t));
	}
}
