/* Stand-in of the valvadex agent (the host, not available here): what an outbound call step records. */
package valvadex.agent.api.trace;

public class HttpCallSpec {
	public String driver;
	public String host;
	public int port;
	public String url;
	public String parameter;
	public long stepId;
}
