/* Stand-in of the valvadex agent (the host, not available here): a message step, titled by the text of its hash. */
package valvadex.lang.step;

import valvadex.agent.data.DataTextAgent;

public class MessageStep extends Step {
	public int hash;
	public String desc;

	public String toString() {
		return "message " + DataTextAgent.MESSAGE.get(hash) + ": " + desc;
	}
}
