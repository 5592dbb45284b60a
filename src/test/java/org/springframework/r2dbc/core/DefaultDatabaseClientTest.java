/*
 * Tests that inConnection and inConnectionMany return the original publisher untouched when no
 * transaction is attached. Otherwise they put the current transaction into the Reactor context
 * under "WTP-TXID". The original Mono reads that key and falls back to "none".
 */
package org.springframework.r2dbc.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;

class DefaultDatabaseClientTest {
    final DefaultDatabaseClient client = new DefaultDatabaseClient();

    @Test
    void connectionCarriesTransactionInReactorContext() throws Exception {
        Mono<Object> original = Mono.deferContextual(c -> Mono.just(c.<Object>getOrDefault("WTP-TXID", "none")));
        OriginMethod.handIn(() -> original);
        // No transaction is attached yet, so the same instance comes back.
        assertSame(original, client.inConnection(null));

        TraceContext ctx = TxTrace.startTx("r2dbc");
        OriginMethod.handIn(() -> original);
        Mono<Object> mono = client.inConnection(null);
        OriginMethod.handIn(() -> Flux.from(original));
        Flux<Object> flux = client.inConnectionMany(null);
        // Both publishers are subscribed only after endTx, so the transaction is captured when the
        // calls are made, not at subscription.
        TxTrace.endTx(ctx, null);
        assertSame(ctx, mono.toFuture().get());
        assertSame(ctx, flux.next().toFuture().get());
    }
}
