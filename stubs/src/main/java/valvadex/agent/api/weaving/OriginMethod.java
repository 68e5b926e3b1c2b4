/* Stand-in of the valvadex agent (the host, not available here): inside a woven method, each call here is
 * replaced by the agent with a call of the framework's original method, given this and the current
 * values of the parameters. Reached unwoven, it fails.
 */
package valvadex.agent.api.weaving;

public class OriginMethod {
	public static <T> T call() {
		throw new IllegalStateException("OriginMethod.call outside a woven method");
	}

	public static <T> T callThrowable() throws Throwable {
		return call();
	}

	public static <T> T callRestClientException() {
		return call();
	}
}
