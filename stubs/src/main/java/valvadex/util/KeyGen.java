/* Stand-in of the valvadex agent (the host, not available here): new positive ids. */
package valvadex.util;

import java.util.concurrent.ThreadLocalRandom;

public class KeyGen {
	public static long next() {
		long id;
		do {
			id = ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE;
		} while (id == 0);
		return id;
	}
}
