/* Stand-in of the valvadex agent (the host, not available here): the observers run after each settings change. */
package valvadex.lang.conf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfObserver {
	private static final Map<String, Runnable> observers = new LinkedHashMap<String, Runnable>();

	public static synchronized void add(String name, Runnable observer) {
		observers.put(name, observer);
	}

	public static void run() {
		List<Runnable> all;
		synchronized (ConfObserver.class) {
			all = new ArrayList<Runnable>(observers.values());
		}
		for (Runnable r : all) {
			r.run();
		}
	}
}
