/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;

public class TxSql {
    /** Adds a SQL step to the transaction and returns it; null without a transaction. */
    public static SqlStepX sql(TraceContext ctx, int dbc, String sql, String param, int elapsed, Throwable thr) {
        if (ctx == null) {
            return null;
        }
        SqlStepX step = new SqlStepX();
        step.start_time = ctx.getElapsedTime() - elapsed;
        step.elapsed = elapsed;
        step.dbc = dbc;
        step.sql = sql;
        step.param = param;
        step.error = thr;
        ctx.profile.add(step);
        return step;
    }
}
