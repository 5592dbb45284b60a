/*
 * Starts or resumes a trace for each incoming WebFlux exchange and carries it into the reactive
 * response pipeline. The request and response are wrapped for the tracer. A transaction id read
 * from the request decides between a new transaction and an existing context. Once the dispatch
 * publisher is obtained, the context is moved off the current thread and bound to the subscriber.
 */
package org.springframework.web.reactive;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.reactive.HookReactive;
import valvadex.spring2_1.RequestW;
import valvadex.spring2_1.ResponseW;
import valvadex.spring2_1.WebServerUtil;

@Weaving
public class DispatcherHandler {

    public Mono<Void> handle(ServerWebExchange exchange) {
        TraceContext ctx = null;
        try {
            ServerHttpRequest request = exchange.getRequest();
            ServerHttpResponse response = exchange.getResponse();

            Request req = new RequestW(request, exchange);
            Response res = new ResponseW(response);

            long txid = WebServerUtil.getTxid(request);
            // A txid of 0 means the request carries no known transaction, so a new HTTP
            // transaction is started; otherwise the existing context is looked up and attached to
            // this thread.
            if (txid == 0) {
                ctx = TxTrace.startHttpTx(req, res);
            } else {
                ctx = TraceContextManager.getContext(txid);
                TraceContextManager.attach(ctx);
            }
        } catch (Throwable t) {
            // Tracing failures are only logged; ctx may stay null, and the request is still
            // dispatched below without a trace.
            Logger.println("spring-boot-2.1", t);
        }

        Mono<Void> m = OriginMethod.call();

        if(ctx == null) return m;

        // hand the context over to the reactive pipeline and release it from this thread
        try{
            ctx.asyncForward();
            TraceContextManager.detach();
        }catch(Throwable t){
            Logger.println("spring-boot-2.1", t);
        }

        return HookReactive.traceSubscriber(m, ctx);
    }
}
