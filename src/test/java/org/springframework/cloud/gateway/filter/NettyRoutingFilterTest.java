/*
 * Tests that NettyRoutingFilter.filter records an HTTP-client step for the routed call once the
 * returned Mono is subscribed. The step takes host, port and path from the gateway request URL
 * attribute, and status and reason from the client response attribute, or the error of a failed
 * call. With no URL, no step is recorded. With mtrace on, the HttpClient obtained during the
 * routed call gets trace headers that match the step's id. The exchange is a Mockito mock backed
 * by a real attribute map, and each test runs inside a "gateway" transaction.
 */
package org.springframework.cloud.gateway.filter;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;
import static org.springframework.cloud.gateway.support.ServerWebExchangeUtils.*;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.client.HttpClientResponse;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;

class NettyRoutingFilterTest {
    /**
     * Anonymous subclass with getOrder fixed at 0, built with no arguments.
     */
    final NettyRoutingFilter filter = new NettyRoutingFilter() {
        public int getOrder() {
            return 0;
        }
    };
    final Map<String, Object> attributes = new HashMap<>();
    final ServerWebExchange exchange = mock(ServerWebExchange.class);
    TraceContext ctx;

    @BeforeEach
    void start() {
        ServerHttpRequest request = mock(ServerHttpRequest.class);
        when(request.getHeaders()).thenReturn(new HttpHeaders());
        when(exchange.getRequest()).thenReturn(request);
        when(exchange.getAttributes()).thenReturn(attributes);
        ctx = TxTrace.startTx("gateway");
    }

    @AfterEach
    void end() {
        ConfMTrace.mtrace_enabled = false;
        TxTrace.endTx(ctx, null);
    }

    /**
     * The routed Mono is handed in before filter runs, so it is what filter gets from its routed
     * call; null is passed as the chain.
     */
    Mono<Void> filter(Mono<Void> routed) {
        OriginMethod.handIn(() -> routed);
        return filter.filter(exchange, null);
    }

    @Test
    void routedCallIsStepClosedWithResponseOrError() {
        // Stubbing the required attribute gives the filter the routed URL; the response attribute
        // goes into the real map that getAttributes returns.
        when(exchange.getRequiredAttribute(GATEWAY_REQUEST_URL_ATTR)).thenReturn(URI.create("http://backend:8080/items"));
        HttpClientResponse response = mock(HttpClientResponse.class);
        when(response.status()).thenReturn(HttpResponseStatus.NOT_FOUND);
        attributes.put(CLIENT_RESPONSE_ATTR, response);

        Mono<Void> m = filter(Mono.empty());
        // Nothing is recorded until subscription.
        assertTrue(ctx.profile.isEmpty());
        m.subscribe();
        HttpcStepX step = (HttpcStepX) ctx.profile.get(0);
        assertEquals("SpringGateway", step.driver);
        // Host "backend", port 8080 and url "/items" joined as host + ":" + port + url must give
        // this text.
        assertEquals("backend:8080/items", step.host + ":" + step.port + step.url);
        // NOT_FOUND gives code 404 and the reason phrase "Not Found".
        assertEquals(404, step.status);
        assertEquals("Not Found", step.reason);

        IllegalStateException failure = new IllegalStateException("refused");
        filter(Mono.error(failure)).subscribe(v -> { }, e -> { });
        // The second call's step is at index 1 and carries the failure.
        assertSame(failure, ((HttpcStepX) ctx.profile.get(1)).error);
    }

    @Test
    void noUrlNoStep() {
        // getRequiredAttribute is not stubbed here, so the mock returns null for the URL and no
        // step is added.
        filter(Mono.empty()).subscribe();
        assertTrue(ctx.profile.isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    void clientOfRoutedCallCarriesTraceHeaders() {
        ConfMTrace.mtrace_enabled = true;
        ctx.mtid = 0x1234;
        when(exchange.getRequiredAttribute(GATEWAY_REQUEST_URL_ATTR)).thenReturn(URI.create("http://backend/items"));
        HttpClient client = mock(HttpClient.class);
        // headers(any()) returns the same mock, so the client comes back unchanged and the captor
        // sees the header consumer.
        when(client.headers(any())).thenReturn(client);
        AtomicReference<HttpClient> routedClient = new AtomicReference<>();

        // The outer supplier is the routed call. While it runs, it hands in the client for
        // getHttpClient and calls it, so the client is obtained inside the traced call, with the
        // step already open.
        OriginMethod.handIn(() -> {
            OriginMethod.handIn(() -> client);
            routedClient.set(filter.getHttpClient(null, exchange));
            return Mono.empty();
        });
        filter.filter(exchange, null).subscribe();

        // getHttpClient must return the client produced by headers(...), which here is the mock
        // itself.
        assertSame(client, routedClient.get());
        ArgumentCaptor<Consumer<io.netty.handler.codec.http.HttpHeaders>> added = ArgumentCaptor.forClass(Consumer.class);
        verify(client).headers(added.capture());
        DefaultHttpHeaders headers = new DefaultHttpHeaders();
        // Applying the captured consumer to real Netty headers shows which values the filter adds.
        added.getValue().accept(headers);
        long stepId = ((HttpcStepX) ctx.profile.get(0)).stepId;
        // The expected values come from TraceContext's own helpers with the step's id, so the test
        // checks that they agree; spec key1 holds the transaction name "gateway".
        assertEquals(TraceContext.transferPOID(), headers.get(ConfMTrace._trace_mtrace_poid_key));
        assertEquals("gateway", headers.get(ConfMTrace._trace_mtrace_spec_key1));
        assertEquals(ctx.transferMTID_CALLERTX(stepId), headers.get(ConfMTrace._trace_mtrace_caller_key));
        assertEquals(ctx.trasferMTID_TRACEPARENT(stepId), headers.get("traceparent"));
    }
}
