/*
 * Tests UndertowHttpHandlerAdapter on a real Undertow server on a free loopback port, sending one
 * GET /pay through HttpURLConnection. The test handler records the thread's transaction and the
 * "wtp-tx-exchange" header it sees, or throws the set failure. The tests check the name, txid
 * header, status and closing of the transaction. They also check that a disabled switch leaves
 * none, and that a failure ends the transaction with the error and still runs the handed-in
 * original. Each test restores the switch and isSafe, then stops the server.
 */
package org.springframework.http.server.reactive;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.core.io.buffer.DefaultDataBufferFactory;
import org.springframework.http.HttpStatus;

import io.undertow.Undertow;
import reactor.core.publisher.Mono;
import valvadex.TargetFields;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.spring2_1.WeaveConf;

class UndertowHttpHandlerAdapterTest {
    Undertow server;
    RuntimeException failure;
    final CompletableFuture<Object> original = new CompletableFuture<>();

    @AfterEach
    void stop() {
        WeaveConf.springboot_undertow_enabled = true;
        UndertowHttpHandlerAdapter.isSafe = true;
        server.stop();
    }

    /** Sends one request through the adapter; completes with the handler's context and its txid header. */
    CompletableFuture<Object[]> request() throws Exception {
        CompletableFuture<Object[]> handled = new CompletableFuture<>();
        // Supplies a default buffer factory to an adapter built with no arguments.
        UndertowHttpHandlerAdapter adapter = new UndertowHttpHandlerAdapter() {
            public DataBufferFactory getDataBufferFactory() {
                return new DefaultDataBufferFactory();
            }
        };
        HttpHandler handler = (request, response) -> {
            response.setStatusCode(HttpStatus.ACCEPTED);
            TraceContext ctx = TraceContextManager.getLocalContext();
            if (failure != null) {
                handled.complete(new Object[] {ctx, null});
                throw failure;
            }
            // The txid header is read from the request the handler receives, so it shows what the
            // adapter wrote before calling the handler.
            return Mono.<Void>empty().doOnSuccess(v ->
                    handled.complete(new Object[] {ctx, request.getHeaders().getFirst("wtp-tx-exchange")}));
        };
        // The test handler goes into the adapter's private 'httpHandler' field through reflection.
        TargetFields.set(adapter, "httpHandler", handler);
        // Port 0 lets the system pick a free port, which is read back from the listener info
        // below.
        server = Undertow.builder().addHttpListener(0, "127.0.0.1").setHandler(exchange -> {
            // A supplier is handed in before each request, and completing 'original' with the
            // exchange shows that the adapter fell back to its original handling.
            OriginMethod.handIn(() -> original.complete(exchange));
            adapter.handleRequest(exchange);
        }).build();
        server.start();
        int port = ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/pay").openConnection();
        // The 500 ms read timeout bounds the wait on a response that never finishes. The outcome
        // is taken from 'handled', not from the connection.
        connection.setReadTimeout(500);
        try {
            connection.getResponseCode();
        } catch (IOException ignored) {
            // the stand-in's result subscriber never completes the response
        }
        return handled;
    }

    @Test
    void tracesRequest() throws Exception {
        Object[] handled = request().get(5, TimeUnit.SECONDS);
        TraceContext ctx = (TraceContext) handled[0];
        assertEquals("GET /pay", ctx.name);
        assertEquals(Long.toString(ctx.txid), handled[1]);
        assertTrue(ctx.closed);
        assertEquals(202, ctx.status);
    }

    @Test
    void disabledStillHandles() throws Exception {
        WeaveConf.springboot_undertow_enabled = false;
        Object[] handled = request().get(5, TimeUnit.SECONDS);
        // Both entries are null, yet the future completed, so the handler still ran, but with no
        // transaction and no txid header.
        assertNull(handled[0]);
        assertNull(handled[1]);
    }

    @Test
    void failureHandsRequestToOriginalAndEndsTransaction() throws Exception {
        failure = new IllegalStateException("handler broke");
        // With a failure set, the handler completes 'handled' with its transaction before
        // throwing.
        TraceContext ctx = (TraceContext) request().get(5, TimeUnit.SECONDS)[0];
        // Waiting on 'original' proves the request reached the original handling after the
        // failure.
        original.get(5, TimeUnit.SECONDS);
        assertTrue(ctx.closed);
        assertSame(failure, ctx.error);
    }
}
