/*
 * Checks that WebServerUtil.getTxid reads the wtp-tx-exchange header as a signed long.
 */
package valvadex.spring2_1;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;

class WebServerUtilTest {
    @Test
    void txidFromHeader() {
        HttpHeaders headers = new HttpHeaders();
        ServerHttpRequest request = mock(ServerHttpRequest.class);
        when(request.getHeaders()).thenReturn(headers);
        // With no header the txid is 0.
        assertEquals(0, WebServerUtil.getTxid(request));
        headers.add("wtp-tx-exchange", "-42");
        // A negative value is kept as it is, not rejected.
        assertEquals(-42, WebServerUtil.getTxid(request));
    }
}
