/*
 * Adapts a Reactor Netty server request to the agent's Request interface. The constructor splits
 * the query string off the raw URI and parses it once into a key/value map, which the parameter
 * getters read. Header lookups go straight to the underlying request. Path and URL getters fall
 * back to safePath when the Netty accessors throw. Attributes and character encoding are not
 * supported.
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

public class RequestReact implements Request {

    HttpServerRequest req;
    String queryString;
    Map<String,String> parameters;

    public RequestReact(HttpServerRequest req) {
        this.req = req;
        String uri = this.req.uri();
        // A query string is taken only when '?' comes after the first character, so "?a=1" yields
        // none.
        int qIndex = uri.indexOf("?");
        queryString = null;
        if (qIndex > 0) queryString = uri.substring(qIndex + 1);

        try {
            // Values are stored as written, with no URL decoding. For "a=1&b&c=3" the loop gives
            // a=1 and b="", and the tail step below adds c=3.
            if (queryString != null && (parameters == null || parameters.size() == 0)) {
                Map<String, String> params = new HashMap<String, String>();
                char[] chars = queryString.toCharArray();
                StringBuilder builder = new StringBuilder();
                boolean inKey = true;
                String key = null;
                String val = null;

                for (int idx = 0; idx < chars.length; idx++) {
                    char ch = chars[idx];
                    switch(ch) {
                        case '=':
                        case '&':
                            // In key position, '=' closes the key and switches to value position.
                            // '&' stores the key with an empty value and stays in key position,
                            // because its break skips the toggle.
                            if (inKey) {
                                key = builder.toString();

                                builder = new StringBuilder();
                                if (ch == '&') {
                                    // a key with no value
                                    params.put(key, "");
                                    break;
                                }
                            } else {
                                val = builder.toString();

                                builder = new StringBuilder();
                                params.put(key, val);
                            }
                            inKey = !inKey;
                            break;
                        default:
                            builder.append(ch);
                    }

                }
                // Flushes the last token. A trailing bare key gets an empty value, and a pending
                // key gets its value, which may be empty.
                val = builder.toString();
                if (inKey && val.length() > 0) {
                    params.put(val, "");
                } else if (!inKey && key != null) {
                    params.put(key, val);
                }

                this.parameters = params;
            }
        } catch (Throwable e) {
            // logCount is shared by all instances, so only the first ten parse failures are
            // logged.
            if (logCount-- > 0)
                Logger.println("Spring Boot 2", "queryString parsing error", e);
        }
    }

    public Enumeration getHeaderNames() {
        Set<String> names = req.requestHeaders().names();
        return new IteratorEnumeration(names.iterator());
    }

    public Enumeration getParameterNames() {
        // Returns an empty enumeration when the URI had no query string.
        if (parameters == null) return new EmptyEnumeration();
        return new IteratorEnumeration(parameters.keySet().iterator());
    }

    public String getHeader(String name) {
        return req.requestHeaders().get(name);
    }

    public String getParameter(String name) {
        return parameters != null ? parameters.get(name) : null;
    }

    /**
     * Prefixes "/" to req.path(). If that throws, safePath supplies the path instead.
     */
    public String getRequestURI() {
        try {
            return "/" + req.path();
        } catch (Throwable e) {
            return safePath();
        }
    }

    public StringBuffer getRequestURL() {
        try {
            return new StringBuffer(req.scheme() + "://" + req.hostAddress().getHostString() + ":" + req.hostAddress().getPort() + "/" + req.path());
        } catch (Throwable e) {
            // On failure only the path is returned, not a full URL.
            return new StringBuffer(safePath());
        }
    }

    /**
     * Strips any query from the raw URI, maps null or empty to "/", and ensures a leading slash.
     * For example, "api/x?y=1" becomes "/api/x".
     */
    private String safePath() {
        String uri = req.uri();
        if (uri == null) {
            return "/";
        }

        int qIndex = uri.indexOf('?');
        if (qIndex >= 0) {
            uri = uri.substring(0, qIndex);
        }

        if (uri.isEmpty()) {
            return "/";
        }

        return uri.charAt(0) == '/' ? uri : "/" + uri;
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
        InetSocketAddress address = req.remoteAddress();
        return address == null ? "0.0.0.0" : address.getAddress().getHostAddress();
    }

    public void setCharacterEncoding(String encoding) {
        // not supported
    }

    /**
     * Attributes are not stored: getAttribute always returns null and setAttribute does nothing.
     */
    public boolean isSupportAttr() {
        return false;
    }

    public Object getAttribute(String name) {
        return null;
    }

    public void setAttribute(String name, Object value) {
    }

    static int logCount = 10;
}
