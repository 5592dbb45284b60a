/*
 * Tests Schedulers.ContextPropagatingRunnable on another thread. It attaches the given transaction
 * while the task runs and sets the transaction's thread to the worker. Afterwards it puts back
 * whatever the thread had before, including nothing. A task's failure is recorded on the
 * transaction and rethrown, and a closed transaction is not attached.
 */
package reactor.core.scheduler;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

class ContextPropagatingRunnableTest {
    /**
     * The fixture starts "scheduled", then the constructor detaches it, so only the wrapper can
     * make it current.
     */
    final TraceContext ctx = TxTrace.startTx("scheduled");
    final Object[] seen = new Object[2];

    ContextPropagatingRunnableTest() {
        TraceContextManager.detach();
    }

    /** Runs the wrapped task on another thread that has 'previous' attached; returns that thread's context afterwards. */
    TraceContext runElsewhere(Runnable task, TraceContext previous) throws Exception {
        Runnable wrapped = new Schedulers.ContextPropagatingRunnable(() -> {
            seen[0] = TraceContextManager.getLocalContext();
            // seen[1] records whether the transaction's thread points at the worker while the task
            // runs.
            seen[1] = ctx.thread == Thread.currentThread();
            task.run();
        }, ctx, "test");
        return CompletableFuture.supplyAsync(() -> {
            // Attaching null leaves the worker with no transaction before the wrapped task runs.
            TraceContextManager.attach(previous);
            wrapped.run();
            return TraceContextManager.getLocalContext();
        }).get(5, TimeUnit.SECONDS);
    }

    @Test
    void taskRunsWithTransactionThenPreviousIsBack() throws Exception {
        TraceContext previous = TxTrace.startTx("worker");
        TraceContextManager.detach();
        // The three calls cover a different previous transaction, none, and ctx itself; each time
        // the worker ends up with what it had before.
        assertSame(previous, runElsewhere(() -> { }, previous));
        assertSame(ctx, seen[0]);
        assertEquals(true, seen[1]);
        assertNull(runElsewhere(() -> { }, null));
        assertSame(ctx, runElsewhere(() -> { }, ctx));
    }

    @Test
    void failureIsRecordedAndRethrown() {
        IllegalStateException failure = new IllegalStateException("task failed");
        ExecutionException thrown = assertThrows(ExecutionException.class, () -> runElsewhere(() -> {
            throw failure;
        }, null));
        // get() wraps the task's exception in an ExecutionException, whose cause is the original
        // failure.
        assertSame(failure, thrown.getCause());
        assertSame(failure, ctx.error);
    }

    @Test
    void closedTransactionNotAttached() throws Exception {
        // Once the transaction is ended, the wrapper runs the task without attaching it, so the
        // task sees null.
        TxTrace.endTx(ctx, null);
        runElsewhere(() -> { }, null);
        assertNull(seen[0]);
    }
}
