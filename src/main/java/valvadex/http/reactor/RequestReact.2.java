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

public class RequestReact implements Request {

    HttpServerRequest req;
    String queryString;
    Map<String, String> m;

    public RequestReact(HttpServerRequest req) {
        this.req = req;
        String uri = this.req.uri();
        int qIndex = uri.indexOf("?");
        queryString = null;
        if (qIndex > 0) {
            queryString = uri.substring(qIndex + 1);
        }
        try {
            if (queryString != null && (this.m == null || this.m.size() == 0)) {
                Map<String, String> m = new HashMap<String, String>();
                char[] chars = queryString.toCharArray();
                StringBuilder sb = new StringBuilder();
                boolean isKey = true;
                String key = null;
                String val = null;
                for (int i = 0; i < chars.length; i++) {
                    switch (chars[i]) {
                        case '&':
                        case '=':
                            if (isKey) {
                                key = sb.toString();
                                sb = new StringBuilder();
                            } else {
                                val = sb.toString();
                                sb = new StringBuilder();
                                m.put(key, val);
                            }
                            isKey = !isKey;
                            break;
                        default:
                            sb.append(chars[i]);
                            break;
                    }
                }
                if (sb.toString() != null) {
                    val = sb.toString();
                    if (key != null && val != null)
                        m.put(key, val);
                }
                this.m = m;
            }
        } catch (Throwable t) {
            if (cnt-- > 0)
                Logger.println("Spring Boot 2", "queryString parsing error", t);
        }

    }
    static int cnt = 10;

    public Enumeration getHeaderNames() {
        Set<String> names = req.requestHeaders().names();
        return new IteratorEnumeration(names.iterator());
    }

    public Enumeration getParameterNames() {
        if (m == null)
            return new EmptyEnumeration();
        return new IteratorEnumeration(m.keySet().iterator());
    }

    public String getHeader(String key) {
        return req.requestHeaders().get(key);
    }

    public String getParameter(String key) {
        if(m != null){
            return m.get(key);
        }
        return null;
    }

    public String getRequestURI() {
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

    @Override
    public String getContentType() {
        return getHeader("Content-Type");
    }

    public String getRemoteAddr() {
        InetSocketAddress addr = this.req.remoteAddress();
        return addr == null ? "0.0.0.0" : addr.getAddress().getHostAddress();
    }

    public void setCharacterEncoding(String enc) {
    }

    @Override
    public boolean isSupportAttr() {
        return false;
    }

    static StringKeyLinkedMap<Map<String, Object>> reqmap = new StringKeyLinkedMap<Map<String, Object>>() {
        protected Map<String, Object> create(String key) {
            return new HashMap<String, Object>();
        }
    }.setMax(500);

    @Override
    public Object getAttribute(String key) {
        String reqid = req.requestId();
        if (reqid != null) {
            return reqmap.intern(reqid).get(key);
        }
        return null;
    }

    @Override
    public void setAttribute(String key, Object value) {
        String reqid = req.requestId();
        if (reqid != null) {
            reqmap.intern(reqid).put(key, value);
        }
    }
}
