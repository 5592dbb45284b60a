/*
 * Wraps a Reactor subscriber so that each onSubscribe, onNext, onError and onComplete signal first
 * binds the trace context to the delivering thread, then forwards the signal unchanged. Signals
 * may arrive on different threads, so the context's thread fields are rewritten every time.
 */
package valvadex.reactive;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscription;

import reactor.core.CoreSubscriber;
import reactor.core.Scannable;
import reactor.util.context.Context;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Wraps an operator's subscriber: before each signal the transaction becomes the thread's context.
 */
public class ContextLifter<T> implements CoreSubscriber<T> {
    private final CoreSubscriber<T> subscriber;
    private final TraceContext ctx;

    public ContextLifter(CoreSubscriber<T> subscriber, Scannable scannable, Publisher<?> publisher, TraceContext ctx) {
        this.subscriber = subscriber;
        this.ctx = ctx;
    }

    /**
     * Stamps the current thread onto the shared context before attaching it, so the context
     * reflects whichever thread is emitting now.
     */
    private void lift() {
        Thread current = Thread.currentThread();
        ctx.thread = current;
        ctx.threadId = current.getId();
        TraceContextManager.attach(ctx);
    }

    @Override
    public Context currentContext() {
        // Delegates so that the downstream Reactor Context passes upstream unchanged.
        return subscriber.currentContext();
    }

    @Override
    public void onSubscribe(Subscription s) {
        lift();
        subscriber.onSubscribe(s);
    }

    @Override
    public void onNext(T t) {
        lift();
        subscriber.onNext(t);
    }

    @Override
    public void onError(Throwable t) {
        lift();
        subscriber.onError(t);
    }

    @Override
    public void onComplete() {
        lift();
        subscriber.onComplete();
    }
}
