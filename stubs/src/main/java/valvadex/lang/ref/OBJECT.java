/* Stand-in of the valvadex agent (the host, not available here): a settable reference. */
package valvadex.lang.ref;

public class OBJECT<T> {
	public T value;
}
