/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Response;
import valvadex.lang.step.Step;

/** The thread's transaction and the running transactions by txid; ending one prints it (the stand-in's collector). */
public class TraceContextManager {
    private static final ThreadLocal<TraceContext> local = new ThreadLocal<>();
    private static final Map<Long, TraceContext> running = new ConcurrentHashMap<>();

    public static TraceContext getLocalContext() {
        return local.get();
    }

    public static TraceContext getContext(long txid) {
        return running.get(txid);
    }

    public static void attach(TraceContext ctx) {
        if (ctx != null) {
            local.set(ctx);
        }
    }

    public static void detach() {
        local.remove();
    }

    public static TraceContext start(String name, Response response) {
        TraceContext ctx = new TraceContext(name, response);
        running.put(ctx.txid, ctx);
        attach(ctx);
        return ctx;
    }

    public static synchronized void end(TraceContext ctx, Throwable thr) {
        if (ctx == null || ctx.closed) {
            return;
        }
        ctx.closed = true;
        if (ctx.response != null) {
            ctx.status = ctx.response.getStatus();
        }
        if (thr != null) {
            ctx.error = thr;
        }
        running.remove(ctx.txid);
        if (local.get() == ctx) {
            detach();
        }
        Logger.println(String.format("TX %s txid=%d status=%d elapsed=%dms mtid=%016x caller_txid=%d caller_step=%016x error=%s",
                ctx.name, ctx.txid, ctx.status, ctx.getElapsedTime(), ctx.mtid, ctx.mcaller_txid, ctx.mcaller_stepId, ctx.error));
        for (Step step : ctx.profile) {
            Logger.println("  " + step);
        }
    }
}
