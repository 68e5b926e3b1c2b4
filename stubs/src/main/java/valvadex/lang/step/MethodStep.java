/* Stand-in of the valvadex agent (the host, not available here): a method step (TxMethod.method). */
package valvadex.lang.step;

public class MethodStep extends Step {
	public int hash;
	public String name;
	public int elapsed;

	public String toString() {
		return "method " + name + " " + elapsed + "ms";
	}
}
