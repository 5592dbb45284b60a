/*
 * Tests HookReactive: traceSubscriber should put a transaction on the thread that emits a Mono's
 * signals and end it on success, error or cancel. The operator hook should bring a transaction
 * back from the subscriber context only while WeaveConf.trace_reactor_hooks_operator_enabled is
 * set. later() delays each Mono onto the common pool, so its signals arrive off the test thread,
 * and watched() records what each signal sees. The AfterEach undoes the static flag and the global
 * Reactor hook.
 */
package valvadex.reactive;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import reactor.core.Disposable;
import reactor.core.publisher.Hooks;
import reactor.core.publisher.Mono;
import reactor.util.context.Context;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.spring2_1.WeaveConf;

class HookReactiveTest {
    /**
     * startTx attaches ctx to the building thread and sets ctx.thread to it; the constructor then
     * detaches it, so only the code under test can attach ctx again.
     */
    final TraceContext ctx = TxTrace.startTx("reactive");
    /**
     * seen[0] is the local context at the last signal, and seen[1] tells whether ctx.thread is the
     * thread delivering that signal.
     */
    final Object[] seen = new Object[2];

    HookReactiveTest() {
        TraceContextManager.detach();
    }

    @AfterEach
    void reset() {
        WeaveConf.trace_reactor_hooks_operator_enabled = false;
        // Operator hooks are global to Reactor and would otherwise stay in force for other tests.
        Hooks.resetOnEachOperator();
    }

    /** Emits 'value' (or fails) later on another thread. */
    static Mono<String> later(String value, RuntimeException failure) {
        // supplyAsync runs the body on the common ForkJoinPool, not on the test thread.
        return Mono.fromFuture(CompletableFuture.supplyAsync(() -> {
            sleep();
            if (failure != null) {
                throw failure;
            }
            return value;
        }));
    }

    static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** doFinally ends the transaction on the emitting thread, just after the subscriber has the last signal. */
    static boolean endsSoon(TraceContext ctx) {
        // Polls up to 100 times at 50 ms, about 5 s, and stops as soon as the volatile closed flag
        // is seen set.
        for (int i = 0; i < 100 && !ctx.closed; i++) {
            sleep();
        }
        return ctx.closed;
    }

    Mono<String> watched(Mono<String> mono) {
        return mono.doOnEach(signal -> {
            seen[0] = TraceContextManager.getLocalContext();
            // ctx.thread began as the test thread, so true means the code under test moved it to
            // the emitting thread.
            seen[1] = ctx.thread == Thread.currentThread();
        });
    }

    @Test
    void traceSubscriberAttachesOnEmittingThreadAndEnds() throws Exception {
        assertEquals("v", watched(HookReactive.traceSubscriber(later("v", null), ctx)).toFuture().get(5, TimeUnit.SECONDS));
        assertSame(ctx, seen[0]);
        assertEquals(true, seen[1]);
        assertTrue(endsSoon(ctx));

        TraceContext failed = TxTrace.startTx("failed");
        IllegalStateException failure = new IllegalStateException("boom");
        CompletableFuture<String> result = HookReactive.traceSubscriber(later("v", failure), failed).toFuture();
        // get wraps the failure in an ExecutionException, hence the broad Exception type.
        assertThrows(Exception.class, () -> result.get(5, TimeUnit.SECONDS));
        // The test expects the exception first thrown, not a wrapper, to reach the transaction.
        assertSame(failure, failed.error);
        assertTrue(endsSoon(failed));

        TraceContext cancelled = TxTrace.startTx("cancelled");
        Disposable subscription = HookReactive.traceSubscriber(later("v", null), cancelled).subscribe();
        // The value takes 50 ms to arrive, so the transaction is still open here.
        assertFalse(cancelled.closed);
        subscription.dispose();
        // Checked right after dispose with no waiting, so cancelling is expected to end the
        // transaction synchronously.
        assertTrue(cancelled.closed);
    }

    @Test
    void operatorsRestoreTransactionOnlyWhenEnabled() throws Exception {
        HookReactive.hookOperator();
        // Reactor's context flows upstream, so the WTP-TXID entry is visible to the operators
        // above it.
        Mono<String> chain = watched(later("v", null)).map(v -> v + "!").subscriberContext(Context.of("WTP-TXID", ctx));
        assertEquals("v!", chain.toFuture().get(5, TimeUnit.SECONDS));
        // With the flag off, the emitting thread gets no transaction.
        assertNull(seen[0]);

        WeaveConf.trace_reactor_hooks_operator_enabled = true;
        // Called again after the flag is set; the test expects this second hook to restore ctx on
        // the emitting thread.
        HookReactive.hookOperator();
        chain = watched(later("v", null)).map(v -> v + "!").subscriberContext(Context.of("WTP-TXID", ctx));
        assertEquals("v!", chain.toFuture().get(5, TimeUnit.SECONDS));
        assertSame(ctx, seen[0]);
        assertEquals(true, seen[1]);
    }
}
