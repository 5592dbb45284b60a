/*
 * Wraps tasks submitted to the bounded elastic scheduler so they run under the TraceContext that
 * was local when they were scheduled, when scheduler tracing is enabled. Both overloads share the
 * same steps and differ only in the label passed to the wrapper.
 */
package reactor.core.scheduler;

import java.util.concurrent.TimeUnit;

import reactor.core.Disposable;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.spring2_1.WeaveConf;

@Weaving
final class BoundedElasticScheduler {

    public Disposable schedule(Runnable task) {
        try {
            if (WeaveConf.trace_reactor_schedulers_enabled){
                TraceContext ctx = TraceContextManager.getLocalContext();
                // Unlike the elastic and parallel schedulers, a closed context is still wrapped
                // here; the wrapper then skips attaching it at run time.
                if (ctx != null) {
                    task = new Schedulers.ContextPropagatingRunnable(task, ctx, "BoundedElasticScheduler.schedule");
                }
            }
        } catch (Throwable t) {
            // A failure while wrapping is logged, and the task is scheduled unwrapped.
            Logger.println("BoundedElasticScheduler", t);
        }
        return OriginMethod.call();
    }

    public Disposable schedule(Runnable task, long delay, TimeUnit unit) {
        try {
            if (WeaveConf.trace_reactor_schedulers_enabled){
                TraceContext ctx = TraceContextManager.getLocalContext();
                if (ctx != null) {
                    task = new Schedulers.ContextPropagatingRunnable(task, ctx, "BoundedElasticScheduler.schedule-delayed");
                }
            }
        } catch (Throwable t) {
            Logger.println("BoundedElasticScheduler", t);
        }
        return OriginMethod.call();
    }
}
