/*
 * Adapts a Spring reactive ServerHttpResponse to the agent's Response interface for reading the
 * status code and response headers; the redirect, message, HTML and cookie operations are not
 * supported and return false.
 */
package valvadex.spring2_5;

import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Response;

public class ResponseW implements Response {

    /**
     * Caps failure logs in getStatus across all instances: it starts at 10 and the check is
     * count-- > 0, so ten failures are logged and later ones are silent.
     */
    private static int logCount = 10;
    private ServerHttpResponse resp;

    public ResponseW(ServerHttpResponse resp) {
        this.resp = resp;

    }

    @Override
    public int getStatus() {
        try {
            HttpStatus status = resp.getStatusCode();
            // A status not yet set reads as 0, and any error while reading it also gives 0.
            return status == null ? 0 : status.value();
        } catch (Throwable t) {
            if (logCount-- > 0) {
                Logger.println("Spring Boot 2.7..x", "invalid spring-boot plugin version: " + t.toString());
            }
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
