/* Stand-in of the valvadex agent (the host, not available here): a set of texts from a comma-separated list. */
package valvadex.util;

import java.util.HashSet;

public class StringSet extends HashSet<String> {
	public StringSet(String commaList) {
		for (String s : commaList.split(",")) {
			if (s.trim().length() > 0) {
				add(s.trim());
			}
		}
	}

	public boolean hasKey(String key) {
		return contains(key);
	}
}
