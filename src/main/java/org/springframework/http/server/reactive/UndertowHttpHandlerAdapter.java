/*
 * Traces Undertow requests by rebuilding the adapter's request and response, starting a
 * transaction when enabled, and subscribing the handler's Mono with a HandlerResultSubscriber.
 * isSafe gates all of this: the static block sets it only when the nested HandlerResultSubscriber
 * class loads and is non-static, and otherwise handleRequest just calls OriginMethod.call(). On
 * the traced path, the context is attached to the Mono, the txid is put in a request header, and
 * doFinally ends the transaction with any error that was seen. Any throwable during setup turns
 * tracing off for every later request.
 */
package org.springframework.http.server.reactive;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.HttpString;

import java.lang.reflect.Modifier;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.SkipLoad;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.ref.OBJECT;
import valvadex.reactive.HookReactive;
import valvadex.spring2_1.RequestW;
import valvadex.spring2_1.ResponseW;
import valvadex.spring2_1.WeaveConf;

@Weaving
public abstract class UndertowHttpHandlerAdapter {

    /**
     * Shared by every request; after class initialisation it only ever moves from true to false.
     */
    static boolean isSafe = false;

    // Only safe to weave when the target's HandlerResultSubscriber is an inner (non-static) class
    static {
        try {
            Class.forName("org.springframework.http.server.reactive.UndertowHttpHandlerAdapter$HandlerResultSubscriber");

            // A static nested class leaves tracing off and logs; a failed lookup in the catch
            // below does the same.
            if (Modifier.isStatic(HandlerResultSubscriber.class.getModifiers())) {
                isSafe = false;
                Logger.println("Undertow", "spring-boot-2.5 Failed to load undertow.");

            } else {
                isSafe = true;
            }

        } catch (Throwable t) {
            isSafe = false;
            Logger.println(t.getMessage());
            Logger.println("Undertow", "spring-boot-2.5 Failed to load undertow.");
        }
    }

    private static Log logger;
    private HttpHandler httpHandler;

    /**
     * Its bodies are empty here; handleRequest only constructs it and passes it to subscribe.
     */
    @SkipLoad
    private class HandlerResultSubscriber implements Subscriber<Void> {

        public HandlerResultSubscriber(HttpServerExchange exchange, UndertowServerHttpRequest request) {

        }

        @Override
        public void onSubscribe(Subscription subscription) {

        }

        @Override
        public void onNext(Void aVoid) {

        }

        @Override
        public void onError(Throwable ex) {

        }

        @Override
        public void onComplete() {

        }
    }

    public void handleRequest(HttpServerExchange exchange) {
        if (!isSafe) {
            OriginMethod.call();
        } else {
            TraceContext ctx = null;
            try {
                UndertowServerHttpRequest request;
                try {
                    request = new UndertowServerHttpRequest(exchange, getDataBufferFactory());
                } catch (URISyntaxException ex) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("Failed to get request URI: " + ex.getMessage());
                    }
                    // A malformed URI ends with 400 before any transaction starts, so there is
                    // nothing to close.
                    exchange.setStatusCode(HttpStatus.BAD_REQUEST.value());
                    return;
                }
                ServerHttpResponse response = new UndertowServerHttpResponse(exchange, getDataBufferFactory(), request);
                if (request.getMethod() == HttpMethod.HEAD) {
                    response = new HttpHeadResponseDecorator(response);
                }

                // With the flag off, ctx stays null and the untraced branch runs, although
                // hookOperator is still called.
                if (WeaveConf.springboot_undertow_enabled) {
                    ctx = TxTrace.startHttpTx(new RequestW(request, null), new ResponseW(response));
                }

                HookReactive.hookOperator();

                HandlerResultSubscriber resultSubscriber = new HandlerResultSubscriber(exchange, request);
                // Called even when ctx is null, before either branch subscribes.
                TraceContext.asyncForward(ctx);
                if (ctx == null) {
                    httpHandler.handle(request, response).subscribe(resultSubscriber);
                } else {
                    try {
                        // A failure to write the header is ignored, and tracing continues without
                        // it.
                        exchange.getRequestHeaders().put(new HttpString(WeaveConf.wtp_tx_exchange),
                                Long.toString(ctx.txid));
                    } catch (Exception ignored) {
                    }
                    final TraceContext fctx = ctx;
                    // The lambdas can capture only effectively final locals, so the error travels
                    // in a holder; it stays null on success or cancel, and endHttpTxAnyway
                    // receives that null.
                    final OBJECT<Throwable> th = new OBJECT<>();

                    HookReactive.attachTraceContext(httpHandler.handle(request, response), ctx)
                            .doOnError(ex -> th.value = ex)
                            .doFinally(aVoid -> {
                                TxTrace.endHttpTxAnyway(fctx, th.value);
                            }).subscribe(resultSubscriber);
                }
            } catch (Throwable t) {
                // Disables tracing for all later requests, closes any started transaction with
                // this error, then falls back to OriginMethod.call().
                isSafe = false;
                Logger.println("Undertow", "spring-boot-2.1 Failed to execute undertow.");
                Logger.println(t.getMessage());
                if (ctx != null) {
                    TxTrace.endHttpTxAnyway(ctx, t);
                }
                OriginMethod.call();
            }
        }
    }


    /**
     * Supplies the buffer factory used for both the rebuilt request and the rebuilt response.
     */
    public abstract DataBufferFactory getDataBufferFactory();
}
