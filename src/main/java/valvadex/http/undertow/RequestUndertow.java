/*
 * Adapts a Spring reactive ServerHttpRequest to the agent's Request interface so tracing code can
 * read headers, query parameters, path, method and client address without servlet types. The
 * header map and the query-parameter map are each fetched from the wrapped request on first use
 * and then cached in fields, so later calls reuse the same objects. Attribute storage is not
 * supported: isSupportAttr reports false, getAttribute returns null and setAttribute does nothing.
 */
package valvadex.http.undertow;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.MultiValueMap;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.IteratorEnumeration;

public class RequestUndertow implements Request {

	ServerHttpRequest req;

	public RequestUndertow(ServerHttpRequest req) {
		this.req = req;
	}

	public Enumeration getHeaderNames() {
		Set<String> names = req.getHeaders().keySet();
		return new IteratorEnumeration(names.iterator());
	}

	public Enumeration getParameterNames() {
		prepareParameter();
		return new IteratorEnumeration(params.keySet().iterator());
	}

	/**
	 * Query parameters, null until prepareParameter first runs, then kept and reused for every
	 * later lookup on this wrapper.
	 */
	protected MultiValueMap<String, String> params;

	/**
	 * Loads the query map at most once; after params is set it is never replaced, so getParameter
	 * and getParameterNames always read the same map.
	 */
	protected void prepareParameter() {
		if (params == null) {
			params = req.getQueryParams();
			if (params == null) {
				// Placeholder used only when the request hands back no query map; its get returns
				// null, so getParameter then answers null for every key.
				params = new MultiValueMap<String, String>() {
					@Override
					public int size() {
						return 0;
					}

					@Override
					public boolean isEmpty() {
						return false;
					}

					@Override
					public boolean containsKey(Object key) {
						return false;
					}

					@Override
					public boolean containsValue(Object value) {
						return false;
					}

					@Override
					public List<String> get(Object key) {
						return null;
					}

					@Override
					public List<String> put(String key, List<String> value) {
						return null;
					}

					@Override
					public List<String> remove(Object key) {
						return null;
					}

					@Override
					public void putAll(Map<? extends String, ? extends List<String>> m) {
					}

					@Override
					public void clear() {
					}

					@Override
					public Set<String> keySet() {
						return null;
					}

					@Override
					public Collection<List<String>> values() {
						return null;
					}

					@Override
					public Set<Entry<String, List<String>>> entrySet() {
						return null;
					}

					@Override
					public void add(String key, String value) {
					}

					@Override
					public void addAll(MultiValueMap<String, String> values) {
					}

					@Override
					public void addAll(String key, List<? extends String> values) {
					}

					@Override
					public String getFirst(String key) {
						return null;
					}

					@Override
					public void set(String key, String value) {
					}

					@Override
					public void setAll(Map<String, String> values) {
					}

					@Override
					public Map<String, String> toSingleValueMap() {
						return null;
					}
				};

			}
		}
	}

	/**
	 * Cached by the first getHeader call and reused afterwards.
	 */
	HttpHeaders headers;

	public String getHeader(String key) {
		if (headers == null) {
			headers = req.getHeaders();
		}
		// Only the first of several values is returned, e.g. two Accept headers yield just the
		// first; a missing key or an empty value list gives null.
		List<String> h = headers.get(key);
		if (h == null || h.size() == 0)
			return null;
		else
			return h.get(0);
	}

	public String getParameter(String key) {
		prepareParameter();
		List<String> h = params.get(key);
		if (h == null || h.size() == 0)
			return null;
		else
			return h.get(0);
	}

	@Override
	public String getRequestURI() {
		// java.net.URI.getPath decodes percent-escapes, so /a%20b reads back as /a b here, while
		// getRequestURL keeps the raw /a%20b; neither includes scheme, host or query string.
		return req.getURI().getPath();
	}

	@Override
	public StringBuffer getRequestURL() {
		return new StringBuffer(req.getURI().getRawPath());
	}

	@Override
	public String getMethod() {
		return req.getMethod().name();
	}

	@Override
	public void setCharacterEncoding(String enc) {

	}

	@Override
	public String getQueryString() {
		// Decoded query text, or null when the URI has no query part.
		return req.getURI().getQuery();
	}

	@Override
	public String getContentType() {
		return getHeader("Content-Type");
	}

	@Override
	public boolean isSupportAttr() {
		return false;
	}

	@Override
	public Object getAttribute(String key) {
		return null;
	}

	@Override
	public void setAttribute(String key, Object value) {

	}

	@Override
	public String getRemoteAddr() {
		InetSocketAddress addr = req.getRemoteAddress();
		return addr == null ? "0.0.0.0" : addr.getAddress().getHostAddress();
	}

}
