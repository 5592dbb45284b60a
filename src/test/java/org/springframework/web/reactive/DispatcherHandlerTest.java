/*
 * Tests that DispatcherHandler.handle starts a transaction named by the method and path and
 * detaches it from the thread before returning. It closes the transaction with the response
 * status, or the error, when the returned Mono ends. A "wtp-tx-exchange" header holding a running
 * transaction's txid makes handle join that transaction instead of starting one. Request, response
 * and exchange are Mockito mocks.
 */
package org.springframework.web.reactive;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

class DispatcherHandlerTest {
    final AtomicReference<TraceContext> seen = new AtomicReference<>();

    @AfterEach
    void detach() {
        TraceContextManager.detach();
    }

    static ServerWebExchange exchange(HttpHeaders headers) {
        ServerHttpRequest request = mock(ServerHttpRequest.class);
        when(request.getHeaders()).thenReturn(headers);
        // The query "?id=1" is left out of the name, giving "POST /orders".
        when(request.getURI()).thenReturn(URI.create("http://localhost/orders?id=1"));
        when(request.getMethodValue()).thenReturn("POST");
        ServerHttpResponse response = mock(ServerHttpResponse.class);
        when(response.getStatusCode()).thenReturn(HttpStatus.CREATED);
        ServerWebExchange exchange = mock(ServerWebExchange.class);
        when(exchange.getRequest()).thenReturn(request);
        when(exchange.getResponse()).thenReturn(response);
        return exchange;
    }

    Mono<Void> handle(HttpHeaders headers, Mono<Void> result) {
        OriginMethod.handIn(() -> {
            seen.set(TraceContextManager.getLocalContext());
            return result;
        });
        return new DispatcherHandler().handle(exchange(headers));
    }

    @Test
    void startsTransactionEndedWithStatusOrErrorWhenMonoEnds() {
        Mono<Void> m = handle(new HttpHeaders(), Mono.empty());
        TraceContext ctx = seen.get();
        assertEquals("POST /orders", ctx.name);
        // handle leaves no transaction attached after it returns; the transaction lives only with
        // the Mono.
        assertNull(TraceContextManager.getLocalContext());
        assertFalse(ctx.closed);
        m.subscribe();
        assertTrue(ctx.closed);
        assertEquals(201, ctx.status);

        IllegalStateException failure = new IllegalStateException("boom");
        handle(new HttpHeaders(), Mono.error(failure)).subscribe(v -> { }, e -> { });
        // Each call starts its own transaction, so the failing call's transaction is a different
        // one and holds the error.
        assertNotSame(ctx, seen.get());
        assertTrue(seen.get().closed);
        assertSame(failure, seen.get().error);
    }

    @Test
    void joinsTransactionNamedByHeader() {
        // The running transaction is detached, so only the header's txid can lead handle to it.
        TraceContext running = TxTrace.startTx("reactor");
        TraceContextManager.detach();
        HttpHeaders headers = new HttpHeaders();
        headers.add("wtp-tx-exchange", Long.toString(running.txid));

        Mono<Void> m = handle(headers, Mono.empty());
        assertSame(running, seen.get());
        assertFalse(running.closed);
        // The joined transaction is closed when the Mono completes and keeps its own name,
        // "reactor".
        m.subscribe();
        assertTrue(running.closed);
        assertEquals("reactor", running.name);
    }
}
