/*
 * Propagates the scheduling thread's TraceContext into tasks run by the elastic scheduler and its
 * workers. When scheduler tracing is enabled and an open context is local, each immediate, delayed
 * and periodic schedule variant replaces the task with a ContextPropagatingRunnable, then defers
 * to OriginMethod for the Disposable. The label given to each wrapper names its entry point.
 * DirectScheduleTask.run only defers to OriginMethod.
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
final class ElasticScheduler{

    @Weaving
    static final class DirectScheduleTask {
        public void run() {
            OriginMethod.call();
        }
    }

    @Weaving
    static final class ElasticWorker {

        public Disposable schedule(Runnable task) {
            try {
                if (WeaveConf.trace_reactor_schedulers_enabled){
                    TraceContext ctx = TraceContextManager.getLocalContext();
                    // Closed contexts are skipped, so a finished transaction is not re-attached on
                    // the worker thread.
                    if (ctx != null && !ctx.closed) {
                        task = new Schedulers.ContextPropagatingRunnable(task, ctx, "ElasticWorker.schedule");
                    }
                }
            } catch (Throwable t) {
                // A failure in this check is logged, and scheduling goes ahead with the unwrapped
                // task.
                Logger.println("ElasticWorker", t);
            }
            return OriginMethod.call();
        }

        public Disposable schedule(Runnable task, long delay, TimeUnit unit) {
            try {
                if (WeaveConf.trace_reactor_schedulers_enabled){
                    TraceContext ctx = TraceContextManager.getLocalContext();
                    if (ctx != null && !ctx.closed) {
                        task = new Schedulers.ContextPropagatingRunnable(task, ctx, "ElasticWorker.scheduleDelayed");
                    }
                }
            } catch (Throwable t) {
                Logger.println("ElasticWorker", t);
            }
            return OriginMethod.call();
        }

        public  Disposable schedulePeriodically(Runnable task, long initialDelay, long period, TimeUnit unit) {
            try {
                if (WeaveConf.trace_reactor_schedulers_enabled){
                    TraceContext ctx = TraceContextManager.getLocalContext();
                    // A periodic task is wrapped once, here, so every run it makes reuses this one
                    // captured context.
                    if (ctx != null && !ctx.closed) {
                        task = new Schedulers.ContextPropagatingRunnable(task, ctx, "ElasticWorker.schedulePeriodically");
                    }
                }
            } catch (Throwable t) {
                Logger.println("ElasticWorker", t);
            }
            return OriginMethod.call();
        }
    }

    /**
     * The scheduler-level entry mirrors the worker's, with its own label.
     */
    public Disposable schedule(Runnable task) {
        try {
            if (WeaveConf.trace_reactor_schedulers_enabled){
                TraceContext ctx = TraceContextManager.getLocalContext();
                if (ctx != null && !ctx.closed) {
                    task = new Schedulers.ContextPropagatingRunnable(task, ctx, "ElasticScheduler.schedule");
                }
            }
        } catch (Throwable t) {
            Logger.println("ElasticScheduler", t);
        }
        return OriginMethod.call();
    }

    public Disposable schedule(Runnable task, long delay, TimeUnit unit) {
        try {
            if (WeaveConf.trace_reactor_schedulers_enabled){
                TraceContext ctx = TraceContextManager.getLocalContext();
                if (ctx != null && !ctx.closed) {
                    task = new Schedulers.ContextPropagatingRunnable(task, ctx, "ElasticScheduler.schedule-delayed");
                }
            }
        } catch (Throwable t) {
            Logger.println("ElasticScheduler", t);
        }
        return OriginMethod.call();
    }
}
