/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxTrace {
    public static TraceContext startHttpTx(Request req, Response res) {
        return TraceContextManager.start(req.getMethod() + " " + req.getRequestURI(), res);
    }

    public static TraceContext startTx(String name) {
        return TraceContextManager.start(name, null);
    }

    public static void endHttpTxAnyway(TraceContext ctx, Throwable thr) {
        TraceContextManager.end(ctx, thr);
    }

    public static void endTx(TraceContext ctx, Throwable thr) {
        TraceContextManager.end(ctx, thr);
    }
}
