/* Stand-in of the valvadex agent (the host, not available here): a settable int. */
package valvadex.lang.ref;

public class INT {
	public int value;
}
