/*
 * Starts a server transaction for each Reactor Netty request when the handler flag is on, and
 * writes its txid into the request headers so later code can recover the transaction. The handler
 * Mono from OriginMethod.call() is returned unchanged when no context was started. Otherwise the
 * context is forwarded and detached from the thread, and the Mono is wrapped by
 * HookReactive.traceSubscriber together with the context.
 */
package org.springframework.http.server.reactive;

import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.http.reactor.RequestReact;
import valvadex.http.reactor.ResponseReact;
import valvadex.reactive.HookReactive;
import valvadex.spring2_1.WeaveConf;

@Weaving
public class ReactorHttpHandlerAdapter {
    /**
     * Limits logging of header-write failures: each failure logs while the value is at least 0
     * before decrementing, so a start value of 10 gives 11 log lines and then silence.
     */
    static int errorCount = 10;

    public Mono<Void> apply(HttpServerRequest reactorRequest, HttpServerResponse reactorResponse) {
        TraceContext ctx = null;
        try {
            if (WeaveConf.springboot_reactor_handler_enabled) {
                Request req = new RequestReact(reactorRequest);
                Response res = new ResponseReact(reactorResponse);

                ctx = TxTrace.startHttpTx(req, res);
                if (ctx != null) {
                    HookReactive.hookOperator();

                    try {
                        reactorRequest.requestHeaders().add(WeaveConf.wtp_tx_exchange,
                                Long.toString(ctx.txid));
                    } catch (Throwable t) {
                        if (errorCount-- >= 0) {
                            Logger.println("spring-boot-2.1", t);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Logger.println("spring-boot-2.1", t);
        }
        Mono<Void> m = OriginMethod.call();
        if (ctx == null) {
            return m;
        }
        try {
            // Detaches only after the original Mono is obtained, so the context stays bound while
            // OriginMethod.call() builds it.
            ctx.asyncForward();
            TraceContextManager.detach();
        } catch (Throwable t) {
            Logger.println("spring-boot-2.1", t);
        }
        return HookReactive.traceSubscriber(m, ctx);
    }
}
