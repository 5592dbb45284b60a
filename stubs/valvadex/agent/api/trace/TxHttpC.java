/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.agent.api.trace;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;

public class TxHttpC {
    /** Opens an HTTP-call step on the thread's transaction; null when there is none. */
    public static HttpcContext startHttpCall(HttpCallSpec spec) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null) {
            return null;
        }
        HttpcStepX step = new HttpcStepX();
        step.start_time = ctx.getElapsedTime();
        step.driver = spec.driver;
        step.host = spec.host;
        step.port = spec.port;
        step.url = spec.url;
        step.stepId = spec.stepId;
        return new HttpcContext(ctx, step);
    }

    public static void endHttpCall(HttpcContext hctx, int status, String reason, Throwable thr) {
        if (hctx == null) {
            return;
        }
        HttpcStepX step = (HttpcStepX) hctx.step;
        step.elapsed = hctx.ctx.getElapsedTime() - step.start_time;
        step.status = status;
        step.reason = reason;
        step.error = thr;
        hctx.ctx.profile.add(step);
    }
}
