/*
 * Adapts a reactive ServerHttpRequest, and optionally its ServerWebExchange, to the Request
 * interface. Headers and query parameters are read from the request, and attributes are kept in
 * the exchange. With a null exchange, isSupportAttr is false, getAttribute returns null and
 * setAttribute does nothing.
 */
package valvadex.spring2_1;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Enumeration;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.IteratorEnumeration;

public class RequestW implements Request {

	private ServerHttpRequest req;
	private ServerWebExchange exchange;

	public RequestW(ServerHttpRequest req, ServerWebExchange exchange) {
		this.req = req;
		this.exchange = exchange;
	}

	public Enumeration getHeaderNames() {
		return new IteratorEnumeration(req.getHeaders().keySet().iterator());
	}

	public Enumeration getParameterNames() {
		return new IteratorEnumeration(req.getQueryParams().keySet().iterator());
	}

	public String getHeader(String name) {
		return req.getHeaders().getFirst(name);
	}

	public String getParameter(String name) {
		return req.getQueryParams().getFirst(name);
	}

	public String getRequestURI() {
		// This returns the decoded path, while getRequestURL uses the raw one; "/a%20b" comes back
		// here as "/a b".
		return req.getURI().getPath();
	}

	public StringBuffer getRequestURL() {
		URI uri = req.getURI();
		return new StringBuffer(uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath());
	}

	public String getMethod() {
		return req.getMethodValue();
	}

	public String getQueryString() {
		return req.getURI().getRawQuery();
	}

	public String getContentType() {
		return getHeader("Content-Type");
	}

	public String getRemoteAddr() {
		InetSocketAddress address = req.getRemoteAddress();
		return address == null ? "0.0.0.0" : address.getAddress().getHostAddress();
	}

	public void setCharacterEncoding(String encoding) {
		// not supported
	}

	public boolean isSupportAttr() {
		return exchange != null;
	}

	public Object getAttribute(String name) {
		return exchange == null ? null : exchange.getAttribute(name);
	}

	public void setAttribute(String name, Object value) {
		if (exchange != null) {
			exchange.getAttributes().put(name, value);
		}
	}
}
