/*
 * Exposes a Reactor Netty server response through the Response interface with read access to
 * status and headers only. Each method that would set a cookie, redirect or write content returns
 * false without acting.
 */
package valvadex.http.reactor;

import reactor.netty.http.server.HttpServerResponse;

import valvadex.agent.api.trace.Response;

public class ResponseReact implements Response{

    private HttpServerResponse resp;

    public ResponseReact(HttpServerResponse resp) {
        this.resp = resp;
    }

    @Override
    public int getStatus() {
        // Any failure while reading the status yields 0 instead of propagating.
        try {
            return resp.status().code() ;
        } catch (Throwable e){
            return 0 ;
        }
    }

    @Override
    public String getHeader(String key) {
        return resp.responseHeaders().get(key);
    }

    @Override
    public boolean setNewClientCookie(long wclientid) {
        return false;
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
}
