/*
 * Exposes a reactor-netty server request through the Request interface, parsing the query string
 * into a parameter map once in the constructor. Headers, method, path and remote address are read
 * from the wrapped request on every call. Attributes have no field of their own; they live in a
 * static map keyed by request id and shared by all instances.
 */
package valvadex.http.reactor;

import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import reactor.netty.http.server.HttpServerRequest;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.EmptyEnumeration;
import valvadex.agent.api.util.IteratorEnumeration;
import valvadex.util.StringKeyLinkedMap;

/**
 * Request implementation backed by a reactor-netty HttpServerRequest
 */
public class RequestReact implements Request {

    HttpServerRequest req;
    String queryString;
    Map<String, String> params;
    /**
     * Limits query parsing error logs to ten, counted across all instances.
     */
    static int errorLogCount = 10;

    public RequestReact(HttpServerRequest req) {
        this.req = req;

        // The query part is kept apart so that the parameters can be parsed from it.
        String uri = this.req.uri();
        int queryIndex = uri.indexOf("?");

        queryString = null;
        // Only a ? after index 0 counts, so "/p?a=1&b=2" gives "a=1&b=2" while a bare "?a=1" gives
        // null.
        if(queryIndex > 0)
            queryString = uri.substring(queryIndex + 1);

        try {
            if(queryString != null && (params == null || params.size() == 0)) {
                Map<String, String> params = new HashMap<>();
                char[] chars = queryString.toCharArray();
                StringBuilder sb = new StringBuilder();
                boolean isKey = true;
                String key = null;
                String val = null;
                // Both = and & end the current token and flip between key and value, so pairs are
                // read strictly in turn. For "a=1&b=2", a is stored as 1 when & closes the value,
                // and b's 2 is left in the builder. No decoding is done, and a repeated key keeps
                // its last value.
                for (int i = 0; i < chars.length; i++) {
                    switch (chars[i]) {
                        case '=':
                        case '&':
                            if (isKey) {
                                key = sb.toString();
                                sb = new StringBuilder();
                            } else {
                                val = sb.toString();
                                sb = new StringBuilder();
                                params.put(key, val);
                            }
                            isKey = !isKey;
                            break;
                        default:
                            sb.append(chars[i]);
                            break;
                    }
                }
                if (sb.toString() != null) {
                    // The text after the last separator becomes the value of the last key, so "a="
                    // maps a to an empty string.
                    val = sb.toString();
                    if (key != null && val != null) {
                        params.put(key, val);
                    }
                }
                this.params = params;
            }
        } catch (Throwable t) {
            if(errorLogCount-- > 0){
                Logger.println("Spring Boot 2", "queryString parsing error", t);
            }
        }
    }

	public Enumeration getHeaderNames() {
        Set<String> names = req.requestHeaders().names();
		return new IteratorEnumeration(names.iterator());
	}
	public Enumeration getParameterNames() {
        if(params == null){
            return new EmptyEnumeration();
        }
		return new IteratorEnumeration(params.keySet().iterator());
	}
	public String getHeader(String key) {
		return req.requestHeaders().get(key);
	}
	public String getParameter(String key) {
        if(params != null){
            return params.get(key);
        }
        return null;
	}
	public String getRequestURI() {
		// A slash is prepended to req.path(); the query is available only through getQueryString.
		return "/" + req.path();
	}
	public StringBuffer getRequestURL() {
		return new StringBuffer("/" + req.path());
	}

	public String getMethod() {
        return req.method().name();
	}

	public String getQueryString() {
        return queryString;
	}


	public String getContentType() {
		return getHeader("Content-Type");
	}

	public String getRemoteAddr() {
        InetSocketAddress addr = req.remoteAddress();
        // A missing remote address is reported as 0.0.0.0.
        return addr == null ? "0.0.0.0" : addr.getAddress().getHostAddress();
	}

	public void setCharacterEncoding(String enc) {
	}

	public boolean isSupportAttr() {
		return false;
	}

    /**
     * A null request id means no attribute lookup. The create override supplies an empty HashMap
     * the first time an id is interned.
     */
    public Object getAttribute(String key) {
        String reqid = req.requestId();
        if(reqid != null){
            return reqmap.intern(reqid).get(key);
        }
        return null;
    }

    public void setAttribute(String key, Object value) {
        String reqid = req.requestId();
        if(reqid != null){
            reqmap.intern(reqid).put(key, value);
        }
    }

    /**
     * Holds attribute maps per request id, with setMax(500) bounding the number of ids kept.
     */
    static StringKeyLinkedMap<Map<String, Object>> reqmap = new StringKeyLinkedMap<Map<String, Object>>() {
        @Override
        protected Map<String, Object> create(String key) {
            return new HashMap<>();
        }
    }.setMax(500);
}
