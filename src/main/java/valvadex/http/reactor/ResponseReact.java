/*
 * Adapts a reactor-netty server response to the Response interface, reading status and headers
 * from it; each send or cookie method returns false and leaves the response untouched.
 */
package valvadex.http.reactor;

import reactor.netty.http.server.HttpServerResponse;

import valvadex.agent.api.trace.Response;

public class ResponseReact implements Response {

    private HttpServerResponse resp;

    public ResponseReact(HttpServerResponse resp) {
        this.resp = resp;
    }

    public int getStatus() {
        return resp.status().code();
    }

    public boolean sendRedirect(String url) {
        return false;
    }

    public boolean sendMessage(String message) {
        return false;
    }

    public boolean sendHtml(String html) {
        return false;
    }

    public String getHeader(String key) {
        // Returns the first value stored under the key, or null when the header is absent.
        return resp.responseHeaders().get(key);
    }

    public boolean setNewClientCookie(long wclientid) {
        return false;
    }
}
