/* Stand-in of the valvadex agent (the host, not available here): an Enumeration of nothing. */
package valvadex.agent.api.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class EmptyEnumeration<T> implements Enumeration<T> {
	public boolean hasMoreElements() {
		return false;
	}

	public T nextElement() {
		throw new NoSuchElementException();
	}
}
