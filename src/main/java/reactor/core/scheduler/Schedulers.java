/*
 * Supplies the shared wrapper that carries a TraceContext across Reactor scheduler threads, plus
 * hooks on the static direct and worker scheduling helpers that apply it. Each hook wraps the task
 * only when scheduler tracing is enabled and an open context is local, logging and ignoring any
 * failure, before OriginMethod supplies the Disposable. At run time the wrapper remembers the
 * thread's current context, attaches the captured one and runs the task. It then restores the
 * remembered context or detaches.
 */
package reactor.core.scheduler;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import reactor.core.Disposable;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.spring2_1.WeaveConf;

@Weaving
public class Schedulers {

    static Disposable directSchedule(ScheduledExecutorService exec, Runnable task, long delay, TimeUnit unit) {
        try{
            if (WeaveConf.trace_reactor_schedulers_enabled) {
                TraceContext ctx = TraceContextManager.getLocalContext();
                if (ctx != null && !ctx.closed) {
                    task = new ContextPropagatingRunnable(task, ctx, "directSchedule");
                }
            }
        }catch(Throwable t){
            Logger.println("Schedulers", t);
        }

        return OriginMethod.call();
    }

    static Disposable directSchedulePeriodically(ScheduledExecutorService exec, Runnable task, long initialDelay, long period,
                                                 TimeUnit unit) {
        try {
            if (WeaveConf.trace_reactor_schedulers_enabled) {
                TraceContext ctx = TraceContextManager.getLocalContext();
                if (ctx != null && !ctx.closed) {
                    task = new ContextPropagatingRunnable(task, ctx, "directSchedulePeriodically");
                }
            }
        }catch(Throwable t){
            Logger.println("Schedulers", t);
        }
        return OriginMethod.call();
    }

    /**
     * The Composite of tasks is not touched here; only the runnable is replaced.
     */
    static Disposable workerSchedule(ScheduledExecutorService exec, Disposable.Composite tasks, Runnable task, long delay, TimeUnit unit) {
        try {
            if (WeaveConf.trace_reactor_schedulers_enabled) {
                TraceContext ctx = TraceContextManager.getLocalContext();
                if (ctx != null && !ctx.closed) {
                    task = new ContextPropagatingRunnable(task, ctx, "workerSchedule");
                }
            }
        } catch (Throwable t) {
            Logger.println("Schedulers", t);
        }

        return OriginMethod.call();
    }

    static Disposable workerSchedulePeriodically(ScheduledExecutorService exec, Disposable.Composite tasks,
                                                 Runnable task, long initialDelay, long period, TimeUnit unit) {
        try {
            if (WeaveConf.trace_reactor_schedulers_enabled) {
                TraceContext ctx = TraceContextManager.getLocalContext();
                if (ctx != null && !ctx.closed) {
                    task = new ContextPropagatingRunnable(task, ctx, "workerSchedulePeriodically");
                }
            }
        } catch (Throwable t) {
            Logger.println("Schedulers", t);
        }
        return OriginMethod.call();
    }


    /**
     * Holds the context captured at scheduling time and a label naming the hook that created the
     * wrapper.
     */
    static class ContextPropagatingRunnable implements Runnable {

        private final Runnable delegate;
        private final TraceContext ctx;
        private final String methodName;

        ContextPropagatingRunnable(Runnable delegate, TraceContext ctx, String methodName) {
            this.delegate = delegate;
            this.ctx = ctx;
            this.methodName = methodName;
        }



        /**
         * Rebinds the captured context to the worker thread, leaving null or closed contexts
         * unattached. Example: if ctx.threadId is 12 and the task runs on thread 31, threadId
         * becomes 31. These fields are not set back after the run, so the context keeps naming the
         * last worker thread.
         */
        private void setupContext(Thread currentThread, long currentThreadId) {
            try {
                if (ctx == null) {
                    return;
                }

                // check ctx is closed
                if (ctx.closed) {
                    return;
                }

                // set worker thread and id
                if (ctx.threadId != currentThreadId) {
                    ctx.thread = currentThread;
                    ctx.threadId = currentThreadId;
                }
                TraceContextManager.attach(ctx);
            } catch (Throwable t) {
                Logger.println("Schedulers", t);
            }
        }

        @Override
        public void run() {
            Thread currentThread = Thread.currentThread();
            long currentThreadId = currentThread.getId();
            // Captured before attaching so the finally block can put the thread back as it was;
            // otherwise pooled threads would keep this context for later unrelated tasks.
            TraceContext previousCtx = TraceContextManager.getLocalContext();

            setupContext(currentThread, currentThreadId);

            try {
                delegate.run();
            } catch (Throwable t) {
                // Records the error on the trace and rethrows it unchanged; Java allows rethrowing
                // the Throwable because the try block can throw only unchecked exceptions.
                ctx.handleMethodErrorStack(t);
                throw t;
            } finally {
                // rollback
                try {
                    // Restores the prior context when there was one; otherwise the thread is left
                    // with none, as it started.
                    if (previousCtx != null) {
                        TraceContextManager.attach(previousCtx);
                    } else {
                        TraceContextManager.detach();
                    }
                } catch (Throwable t) {
                    Logger.println("Schedulers", t);
                }

            }
        }
    }

}
