/*
 * Checks how RequestReact parses the query, using a mocked HttpServerRequest that returns the
 * given uri and path.
 */
package valvadex.http.reactor;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import reactor.netty.http.server.HttpServerRequest;

class RequestReactTest {
    static RequestReact request(String uri, String path) {
        HttpServerRequest req = mock(HttpServerRequest.class);
        when(req.uri()).thenReturn(uri);
        when(req.path()).thenReturn(path);
        return new RequestReact(req);
    }

    @Test
    void parsesQuery() {
        RequestReact req = request("/a?x=1&y=2", "a");
        assertEquals("x=1&y=2", req.getQueryString());
        assertEquals("1", req.getParameter("x"));
        assertEquals("2", req.getParameter("y"));
        // The query is cut off the URI, and the test expects "/a" even though path() returns "a"
        // without the slash.
        assertEquals("/a", req.getRequestURI());

        req = request("/a?flag&y=2&z", "a");
        // A key with no '=' reads as an empty string, not as null.
        assertEquals("", req.getParameter("flag"));
        assertEquals("2", req.getParameter("y"));
        assertEquals("", req.getParameter("z"));

        req = request("/a", "a");
        // A URI with no '?' gives a null query string and no parameter names.
        assertNull(req.getQueryString());
        assertFalse(req.getParameterNames().hasMoreElements());
    }
}
