/*
 * Runs the original headers call, then reads a transaction id from the configured exchange header
 * to find that transaction's trace context. When multi-service tracing is enabled, $transfer
 * builds the tracing headers and returns a caller step id. That id is written into the HttpcStepX
 * held by the context's TrxStat option, the option is cleared, and the headers are added to the
 * request. Errors are logged, and the request from the original call is always returned.
 */
package reactor.netty.http.client;

import io.netty.handler.codec.http.HttpHeaders;

import java.util.HashMap;
import java.util.Map;

import org.springframework.cloud.gateway.filter.TrxStat;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;
import valvadex.spring2_1.WeaveConf;
import valvadex.util.CastUtil;

@Weaving
public class HttpClientOperations {

    public HttpClientRequest headers(HttpHeaders headers) {
        HttpClientRequest out = OriginMethod.call();

        TraceContext ctx = null;
        try {
            // The header value is converted with CastUtil.clong. A missing or empty header leaves
            // ctx null, and the request goes out unchanged.
            String txidStr = out.requestHeaders().get(WeaveConf.wtp_tx_exchange);
            if (txidStr != null && txidStr.length() > 0) {
                long txid = CastUtil.clong(txidStr);
                ctx = TraceContextManager.getContext(txid);
            }
            if (ctx != null && ConfMTrace.mtrace_enabled) {
                Map<String, String> newHeader = new HashMap<String, String>();
                // Headers are gathered into a map first and added to the request only after the
                // step id has been written back.
                long stepId = $transfer(ctx, newHeader);

                // reset stepId
                TrxStat trStat = null;
                if (ctx.option != null) {
                    trStat = (TrxStat) ctx.option;
                    if (trStat != null) {
                        if (trStat.hctx.step instanceof HttpcStepX) {
                            HttpcStepX httpcStepX = (HttpcStepX) trStat.hctx.step;
                            httpcStepX.stepId = stepId;
                        }
                    }
                    // Clearing the option means a later headers call on the same context skips
                    // this step update.
                    ctx.option = null;
                }

                for (Map.Entry<String, String> e : newHeader.entrySet()) {
                    out.addHeader(e.getKey(), e.getValue());
                }
            }

        } catch (Throwable e) {
            Logger.println("SpringGW", 10, "headers: " + e);
        }
        return out;
    }

    /**
     * The POID header is always attempted. The spec URL header is added only when
     * stat_mtrace_enabled is on. The caller header, with a fresh step id, is added only when mtid
     * tracing is on and ctx.mtid is nonzero. Otherwise 0 is returned.
     */
    private long $transfer(TraceContext ctx, Map<String, String> headers) {
        long stepId = 0;
        try {
            headers.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
            if (ConfMTrace.stat_mtrace_enabled)
                headers.put(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
            if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
                stepId = TraceContext.getNextCallerStepId();
                headers.put(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
            }
        } catch (Throwable e) {
            Logger.println("SpringGW", 10, "transfer: " + e);
        }

        return stepId;
    }
}
