/*
 * Wraps tasks given to an executor-service worker in a ContextPropagatingRunnable when scheduler
 * tracing is on and a TraceContext is local, so the task runs under that context.
 */
package reactor.core.scheduler;

import reactor.core.Disposable;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.spring2_1.WeaveConf;

@Weaving
final class ExecutorServiceWorker {

    public Disposable schedule(Runnable task) {
        try {
            if (WeaveConf.trace_reactor_schedulers_enabled){
                TraceContext ctx = TraceContextManager.getLocalContext();
                // There is no closed check here; a closed context is wrapped but not attached when
                // the task runs.
                if (ctx != null) {
                    task = new Schedulers.ContextPropagatingRunnable(task, ctx, "ExecutorServiceWorker.schedule");
                }
            }
        } catch (Throwable t) {
            Logger.println("ExecutorServiceWorker", t);
        }
        return OriginMethod.call();
    }
}
