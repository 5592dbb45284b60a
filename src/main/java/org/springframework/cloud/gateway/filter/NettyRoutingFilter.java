/*
 * For each routed gateway request, opens an outgoing HTTP-call record under the current trace
 * context and closes it when the routing Mono terminates. filter finds the context from the thread
 * or from the txid read from the request, starts the call with the target's host, port and path,
 * and may build propagation headers. It stores the resulting TrxStat both in ctx.option and in a
 * ThreadLocal, so getHttpClient can copy those headers onto the client. The ThreadLocal is cleared
 * as soon as filter returns, so after that getHttpClient can reach the TrxStat only through
 * ctx.option.
 */
package org.springframework.cloud.gateway.filter;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.client.HttpClientResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.spring2_1.WebServerUtil;

@Weaving
public abstract class NettyRoutingFilter implements GlobalFilter, Ordered {

    /**
     * Hands the current TrxStat from filter to getHttpClient on the same thread; filter's finally
     * resets it to null.
     */
    static ThreadLocal<TrxStat> httpTraceCtx = new ThreadLocal<>();

    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // Declared outside the try so the completion callback below can still use it when context
        // setup fails or no context exists.
        TrxStat trStat = new TrxStat();
        try {
            // LOAD Context
            long txid = WebServerUtil.getTxid(exchange.getRequest());
            TraceContext ctx = TraceContextManager.getLocalContext();
            // The context bound to this thread wins; a lookup by id runs only when the request
            // carried a non-zero txid.
            if (ctx == null && txid != 0) {
                ctx = TraceContextManager.getContext(txid);
            }
            if (ctx != null) {

                URI requestUrl = exchange.getRequiredAttribute(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR);
                if (requestUrl != null) {

                    HttpCallSpec spec = new HttpCallSpec();
                    spec.driver = "SpringGateway";
                    spec.host = requestUrl.getHost();
                    spec.port = requestUrl.getPort();
                    spec.url = requestUrl.getPath();

                    if (ConfMTrace.mtrace_enabled) {
                        trStat.mtHeader = new HashMap<>();
                        // The step id returned here is the one written into the caller and
                        // traceparent headers, so the call record and the downstream request share
                        // it.
                        spec.stepId = $transfer(ctx, trStat.mtHeader);
                    }

                    trStat.hctx = TxHttpC.startHttpCall(spec);

                    // Kept in two places: getHttpClient prefers ctx.option and uses the
                    // ThreadLocal value only when no context or option is found.
                    ctx.option = trStat;
                    httpTraceCtx.set(trStat);

                } else {
                    Logger.println("SpringGW", 60, "warning GATEWAY_REQUEST_URL_ATTR is null");
                }
            }

        } catch (Throwable e) {
            Logger.println("SpringGW", 10, "filter-start: " + e);
        }
        try {
            Mono<Void> out = OriginMethod.call();
            // doOnError keeps the failure so that doFinally, which runs on completion, error or
            // cancel, can report it together with the downstream status.
            return out.doOnError(thr -> trStat.thr = thr)
                    .doFinally(signalType -> {
                        try {
                            Object clientRes = exchange.getAttributes().get(ServerWebExchangeUtils.CLIENT_RESPONSE_ATTR);
                            status(clientRes, trStat);
                            TxHttpC.endHttpCall(trStat.hctx, trStat.code, trStat.reason, trStat.thr);
                        } catch (Throwable t) {
                            Logger.println("SpringGW", 10, "filter:" + t);
                        }
                    });
        } finally {
            // Runs as soon as filter returns, before the Mono is subscribed, so a later request on
            // this thread never sees this TrxStat.
            httpTraceCtx.set(null);
        }
    }

    /**
     * Reads the status only when the attribute holds an HttpClientResponse; null or any other
     * object leaves code and reason untouched. A 404 sets code 404 and reason "Not Found", while a
     * 200 sets only the code.
     */
    private void status(Object res, TrxStat trStat) {
        try {
            if (res instanceof HttpClientResponse) {
                HttpClientResponse response = (HttpClientResponse) res;
                HttpResponseStatus status = response.status();
                trStat.code = status.code();
                if (trStat.code != 200) {
                    trStat.reason = status.reasonPhrase();
                }
            }
        } catch (Throwable t) {
            Logger.println("SpringGW", 120, "filter:" + t);
        }
    }


    /**
     * Takes the client from OriginMethod.call() and adds every mtHeader entry to its outgoing
     * request headers. Any failure, including a ctx.option that is not a TrxStat, is logged and
     * the unmodified client is returned.
     */
    protected HttpClient getHttpClient(Route route, ServerWebExchange exchange) {

        HttpClient client = OriginMethod.call();
        try {
            TrxStat trStat = httpTraceCtx.get();
            long txid = WebServerUtil.getTxid(exchange.getRequest());
            TraceContext ctx = null;
            if (txid != 0) {
                ctx = TraceContextManager.getContext(txid);
            }
            if (ctx != null) {
                Object trxStatObject = ctx.option;
                if (trxStatObject != null) {
                    trStat = (TrxStat) trxStatObject;
                }
            }
            // A final copy is needed for capture by the header lambda.
            final TrxStat rtrStat = trStat;
            if (rtrStat != null) {
                if (rtrStat.mtHeader != null) {
                    client = client.headers(
                            h -> {
                                for (Map.Entry<String, String> e1 : rtrStat.mtHeader.entrySet()) {
                                    h.add(e1.getKey(), e1.getValue());
                                }
                            });
                }

            }
        } catch (Throwable e) {
            Logger.println("SpringGW", 10, "getHttpClient:" + e);
        }
        return client;
    }


    /**
     * POID is always written; the spec, caller and traceparent headers each depend on their own
     * flag, and the caller header also needs a non-zero ctx.mtid. The step id is fetched whatever
     * the flags say, but stays 0 if an exception occurs before it is assigned.
     */
    private long $transfer(TraceContext ctx, Map<String, String> headers) {
        long stepId = 0;
        try {
            headers.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());

            if (ConfMTrace.stat_mtrace_enabled) {
                headers.put(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
            }

            stepId = TraceContext.getNextCallerStepId();
            if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
                headers.put(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
            }

            if (ConfMTrace.mtrace_traceparent_enabled) {
                String traceparent = ctx.trasferMTID_TRACEPARENT(stepId);
                // A null traceparent leaves the key out rather than writing a null value.
                if (traceparent != null) {
                    headers.put(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
                }
            }

        } catch (Throwable e) {
            Logger.println("SpringGW", 10, "transfer: " + e);
        }
        return stepId;
    }


}
