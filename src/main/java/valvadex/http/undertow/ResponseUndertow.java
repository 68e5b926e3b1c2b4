/*
 * Adapts a Spring reactive ServerHttpResponse to the agent's Response interface, exposing only the
 * status code and response headers; the redirect, message, HTML and cookie operations all report
 * false.
 */
package valvadex.http.undertow;

import org.springframework.http.server.reactive.ServerHttpResponse;

import valvadex.agent.api.trace.Response;

public class ResponseUndertow implements Response {

	private ServerHttpResponse resp;

	public ResponseUndertow(ServerHttpResponse resp) {
		this.resp = resp;

	}

	@Override
	public int getStatus() {
		// Any failure, including a null status code, falls back to 0.
		try {
			return resp.getStatusCode().value();
		} catch (Throwable t) {
			return 0;
		}
	}

	@Override
	public boolean sendRedirect(String url) {
		return false;
	}

	@Override
	public boolean sendMessage(String message) {
		return false;
	}

	@Override
	public boolean sendHtml(String html) {
		return false;
	}

	@Override
	public String getHeader(String key) {
		return resp.getHeaders().getFirst(key);
	}

	@Override
	public boolean setNewClientCookie(long wclientid) {
		return false;
	}
}
