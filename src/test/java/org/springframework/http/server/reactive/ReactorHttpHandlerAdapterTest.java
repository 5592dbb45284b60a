/*
 * Tests that ReactorHttpHandlerAdapter.apply starts a transaction named from the request method
 * and path and writes its txid into the request's "wtp-tx-exchange" header. The transaction is
 * closed with the response status when the returned Mono completes. With the handler switch off,
 * the original Mono comes back untouched and nothing is started. Request and response are Mockito
 * mocks, while the headers are real so the test can read what was written.
 */
package org.springframework.http.server.reactive;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.spring2_1.WeaveConf;

class ReactorHttpHandlerAdapterTest {
    final HttpHeaders headers = new DefaultHttpHeaders();
    final AtomicReference<TraceContext> seen = new AtomicReference<>();

    @AfterEach
    void reset() {
        WeaveConf.springboot_reactor_handler_enabled = true;
        TraceContextManager.detach();
    }

    Mono<Void> apply(Mono<Void> result) {
        HttpServerRequest request = mock(HttpServerRequest.class);
        // The path "items" has no leading slash, yet the name becomes "GET /items", and the query
        // in the uri is not part of the name.
        when(request.uri()).thenReturn("/items?a=1");
        when(request.path()).thenReturn("items");
        when(request.method()).thenReturn(HttpMethod.GET);
        when(request.requestHeaders()).thenReturn(headers);
        HttpServerResponse response = mock(HttpServerResponse.class);
        when(response.status()).thenReturn(HttpResponseStatus.ACCEPTED);
        OriginMethod.handIn(() -> {
            // Captures the thread's transaction at the moment the original handler runs.
            seen.set(TraceContextManager.getLocalContext());
            return result;
        });
        return new ReactorHttpHandlerAdapter().apply(request, response);
    }

    @Test
    void startsTransactionAndWritesItsTxid() {
        Mono<Void> m = apply(Mono.empty());
        TraceContext ctx = seen.get();
        assertEquals("GET /items", ctx.name);
        // The header holds the txid in decimal, the form WebServerUtil.getTxid parses back.
        assertEquals(Long.toString(ctx.txid), headers.get("wtp-tx-exchange"));
        assertFalse(ctx.closed);
        m.subscribe();
        assertTrue(ctx.closed);
        // ACCEPTED gives status 202, which is read when the Mono completes.
        assertEquals(202, ctx.status);
    }

    @Test
    void disabledStartsNone() {
        WeaveConf.springboot_reactor_handler_enabled = false;
        Mono<Void> original = Mono.empty();
        // When disabled, the very same Mono instance is returned, no transaction is attached and
        // no header is written.
        assertSame(original, apply(original));
        assertNull(seen.get());
        assertFalse(headers.contains("wtp-tx-exchange"));
    }
}
