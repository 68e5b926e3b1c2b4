/* Stand-in of the valvadex agent (the host, not available here): an outbound call step (TxHttpC.endHttpCall). */
package valvadex.lang.step;

import valvadex.agent.api.trace.HttpCallSpec;

public class ApiCallStep extends Step {
	public HttpCallSpec spec;
	public int status;
	public String reason;
	public Throwable error;
	public int elapsed;

	public String toString() {
		return "call " + spec.driver + " " + spec.host + ":" + spec.port + " " + spec.url
				+ (spec.parameter == null ? "" : " param=" + spec.parameter) + " stepId=" + spec.stepId
				+ " status=" + status + (reason == null ? "" : " " + reason)
				+ (error == null ? "" : " error=" + error) + " " + elapsed + "ms";
	}
}
