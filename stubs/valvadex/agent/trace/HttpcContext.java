/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.agent.trace;

import valvadex.lang.step.Step;

/** An open HTTP-call step of a transaction. */
public class HttpcContext {
    public final TraceContext ctx;
    public Step step;

    public HttpcContext(TraceContext ctx, Step step) {
        this.ctx = ctx;
        this.step = step;
    }
}
