/* Stand-in of the valvadex agent (the host, not available here): a pair of a number and a text. */
package valvadex.lang.var;

public class IntString {
	public int v1;
	public String v2;
}
