/*
 * Ties an agent TraceContext to Reactor pipelines under the context key "WTP-TXID".
 * traceSubscriber wraps a Mono so that subscribing attaches the context to the thread and each
 * signal re-attaches the context found in the Reactor Context. Errors are recorded on the context,
 * and termination ends the HTTP transaction before restoring the thread's previous context.
 * hookOperator installs a global operator hook, at most once, that wraps subscribers whose Reactor
 * Context carries a TraceContext in ContextLifter. Both paths refresh the context's thread fields
 * to the thread currently running.
 */
package valvadex.reactive;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import reactor.core.CoreSubscriber;
import reactor.core.Fuseable;
import reactor.core.Scannable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Hooks;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Operators;
import reactor.core.publisher.Signal;
import reactor.core.publisher.SignalType;
import reactor.util.context.Context;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.spring2_1.WeaveConf;

public class HookReactive {
    static Configure configure = Configure.getInstance();

    /**
     * The "WTP-TXID" key must match the one read by restoreContext and by the operator hook.
     */
    public static <T> Mono<T> attachTraceContext(Mono<T> out, TraceContext ctx) {
        return out.subscriberContext(Context.of("WTP-TXID", ctx));
    }

    public static <T> Flux<T> attachTraceContext(Flux<T> out, TraceContext ctx) {
        return out.subscriberContext(Context.of("WTP-TXID", ctx));
    }

    public static <T> Mono<T> traceSubscriber(Mono<T> mono, final TraceContext ctx) {

        try {
            if (ctx == null) return mono;

            // Deferring makes the attach happen on the subscribing thread, once per subscription,
            // rather than when traceSubscriber is called.
            return Mono.defer(new Supplier<Mono<T>>() {
                @Override
                public Mono<T> get() {
                    // Entering the mono chain - activate context
                    updateThreadInfo(ctx);
                    TraceContextManager.attach(ctx);

                    return mono
                            .doOnEach(new Consumer<Signal<T>>() {
                                @Override
                                public void accept(Signal<T> signal) {
                                    // Skip onSubscribe signal
                                    if (!signal.isOnSubscribe()) {
                                        // Each data, error or complete signal re-attaches the
                                        // context from the Reactor Context, following thread hops
                                        // between schedulers.
                                        restoreContext(signal.getContext());
                                    }
                                }
                            })
                            // below doOnEach, so that its signals carry the context
                            .subscriberContext(Context.of("WTP-TXID", ctx))
                            .doOnError(new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    // The error may arrive on another thread, so the context is
                                    // re-attached before its error stack is recorded.
                                    updateThreadInfo(ctx);
                                    TraceContextManager.attach(ctx);
                                    ctx.handleMethodErrorStack(throwable);
                                }
                            })
                            .doFinally(new Consumer<SignalType>() {
                                @Override
                                public void accept(SignalType signalType) {
                                    // Switch to ctx for endHttpTxAnyway, then restore the previous context
                                    TraceContext previous = TraceContextManager.getLocalContext();
                                    boolean needsSwitch = (previous != ctx);
                                    if (needsSwitch) {
                                        TraceContextManager.attach(ctx);
                                    }
                                    try {
                                        TxTrace.endHttpTxAnyway(ctx, null);
                                    } finally {
                                        // After ending the transaction, the thread is left as it
                                        // was: the previous context is re-attached, or the thread
                                        // is detached when there was none.
                                        if (needsSwitch) {
                                            if (previous != null) {
                                                TraceContextManager.attach(previous);
                                            } else {
                                                TraceContextManager.detach();
                                            }
                                        }
                                    }
                                }
                            });
                }
            });
        } catch (Throwable e) {
            // On any failure the undecorated Mono is returned, so tracing never breaks the
            // pipeline.
            Logger.println(e.getMessage(), e);
            return mono;
        }
    }

    /**
     * Reassigns the context's thread only when the id differs from the current thread's.
     */
    private static void updateThreadInfo(TraceContext ctx) {
        Thread current = Thread.currentThread();
        long currentId = current.getId();
        if (ctx.threadId != currentId) {
            ctx.thread = current;
            ctx.threadId = currentId;
        }
    }

    /**
     * Does nothing when the Reactor Context lacks the key. Otherwise it moves the context to this
     * thread and attaches it.
     */
    private static void restoreContext(Context reactorContext) {
        TraceContext wctx = reactorContext.getOrDefault("WTP-TXID", null);
        if (wctx != null) {
            Thread current = Thread.currentThread();
            long currentId = current.getId();
            if (wctx.threadId != currentId) {
                wctx.thread = current;
                wctx.threadId = currentId;
            }
            TraceContextManager.attach(wctx);
        }
    }

    /**
     * Set on first registration, so later calls return early.
     */
    private static boolean isHook = false;

    public static void hookOperator() {
        if (!WeaveConf.trace_reactor_hooks_operator_enabled) return;

        if (isHook) return;
        isHook = true;

        try {
            // The hook is registered under the TxTrace class name as its key.
            Hooks.onEachOperator(TxTrace.class.getName(),
                    Operators.lift(new BiFunction<Scannable, CoreSubscriber<? super Object>, CoreSubscriber<? super Object>>() {
                        @Override
                        public CoreSubscriber<? super Object> apply(Scannable scannable, CoreSubscriber<? super Object> subscriber) {
                            try {
                                // Scalar callable sources are passed through unwrapped.
                                if (scannable instanceof Fuseable.ScalarCallable) return subscriber;
                                Context context = subscriber.currentContext();
                                TraceContext ctx = context.getOrDefault("WTP-TXID", null);
                                if (ctx == null) return subscriber;

                                Thread current = Thread.currentThread();
                                // Unlike updateThreadInfo, the thread fields are overwritten
                                // unconditionally here.
                                ctx.thread = current;
                                ctx.threadId = current.getId();

                                return new ContextLifter(subscriber, scannable, null, ctx);
                            } catch (Exception e) {
                                Logger.println(e.getMessage(), e);
                                return subscriber;
                            }
                        }
                    }));
        } catch (Throwable e) {
            Logger.println(e.getMessage(), e);
        }
    }
}
