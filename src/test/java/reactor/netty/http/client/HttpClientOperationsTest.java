/*
 * Tests the HttpClientOperations.headers method that this package declares, which should add
 * multi-service trace headers to an outgoing request. The headers() helper builds a mocked
 * request, hands it in through OriginMethod as the original method body, calls headers(null) and
 * checks that the same request comes back. ConfMTrace.mtrace_enabled is a shared static, so each
 * test sets it and the AfterEach clears it.
 */
package reactor.netty.http.client;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.gateway.filter.TrxStat;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.HttpcStepX;

class HttpClientOperationsTest {
    /**
     * Returned by the mock's requestHeaders(); the first test puts the transaction's txid here
     * under wtp-tx-exchange.
     */
    final HttpHeaders requestHeaders = new DefaultHttpHeaders();
    /**
     * Filled by the mock's addHeader answer with name to value; JUnit's default per-method
     * lifecycle gives each test an empty map.
     */
    final Map<String, String> added = new HashMap<>();

    @AfterEach
    void reset() {
        // Without this reset the static flag would stay on for later test classes.
        ConfMTrace.mtrace_enabled = false;
    }

    HttpClientRequest headers() {
        HttpClientRequest request = mock(HttpClientRequest.class);
        when(request.requestHeaders()).thenReturn(requestHeaders);
        // Returns the request itself so that chained addHeader calls keep working on the same
        // mock.
        when(request.addHeader(anyString(), anyString())).thenAnswer(call -> {
            added.put(call.getArgument(0), call.getArgument(1));
            return request;
        });
        // Must come before the call: OriginMethod.call() takes the supplier off this thread and
        // removes it, and gives null when none was handed in.
        OriginMethod.handIn(() -> request);
        assertSame(request, new HttpClientOperations().headers(null));
        return request;
    }

    @Test
    void requestOfTransactionGetsTraceHeadersAndGatewayStepTheStepId() {
        ConfMTrace.mtrace_enabled = true;
        TraceContext ctx = TxTrace.startTx("gateway");
        ctx.mtid = 77;
        TrxStat trStat = new TrxStat();
        // startHttpCall reads the thread's context, so it must follow startTx; otherwise hctx
        // would be null.
        trStat.hctx = TxHttpC.startHttpCall(new HttpCallSpec());
        ctx.option = trStat;
        requestHeaders.add("wtp-tx-exchange", Long.toString(ctx.txid));

        headers();
        TxTrace.endTx(ctx, null);
        // HttpCallSpec.stepId starts at 0, so a non-zero id shows the call under test assigned
        // one; with mtid 77 the caller value reads "77,<txid>,<stepId>".
        long stepId = ((HttpcStepX) trStat.hctx.step).stepId;
        assertEquals(ctx.transferMTID_CALLERTX(stepId), added.get(ConfMTrace._trace_mtrace_caller_key));
        assertEquals(TraceContext.transferPOID(), added.get(ConfMTrace._trace_mtrace_poid_key));
        assertNotEquals(0, stepId);
        // The test expects the call to clear the TrxStat from option.
        assertNull(ctx.option);
    }

    @Test
    void requestWithoutTxidUntouched() {
        ConfMTrace.mtrace_enabled = true;
        // No wtp-tx-exchange header is set here, so the test expects no addHeader call even with
        // tracing on.
        verify(headers(), never()).addHeader(anyString(), anyString());
    }
}
