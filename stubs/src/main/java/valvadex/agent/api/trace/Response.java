/* Stand-in of the valvadex agent (the host, not available here): a response as the host reads it. */
package valvadex.agent.api.trace;

public interface Response {
	int getStatus();

	String getHeader(String key);

	boolean setNewClientCookie(long wclientid);

	boolean sendRedirect(String url);

	boolean sendMessage(String message);

	boolean sendHtml(String html);
}
