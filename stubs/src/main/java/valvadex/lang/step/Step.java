/* Stand-in of the valvadex agent (the host, not available here): a step of a transaction's profile, printed
 * with the transaction: start_time is in milliseconds from the transaction's start.
 */
package valvadex.lang.step;

public abstract class Step {
	public int start_time;
}
