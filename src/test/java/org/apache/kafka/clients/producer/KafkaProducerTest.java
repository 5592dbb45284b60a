/*
 * Tests that KafkaProducer.send records a producer step named by the topic and writes trace
 * headers into the record. A listener that receives those headers continues the same trace. A
 * record carrying txid instead starts its own test transaction, which is closed by the returned
 * future or by the callback. The record's private topic and headers are set through reflection,
 * and the mtrace switch and the thread's transaction are reset after each test.
 */
package org.apache.kafka.clients.producer;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.record.TimestampType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.listener.adapter.RecordMessagingMessageListenerAdapter;

import valvadex.TargetFields;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;

class KafkaProducerTest {
    /**
     * A Mockito mock that calls real methods runs send's own code without running any constructor.
     */
    @SuppressWarnings("unchecked")
    final KafkaProducer<String, String> producer = mock(KafkaProducer.class, CALLS_REAL_METHODS);
    final ProducerRecord<String, String> record = new ProducerRecord<>();
    final RecordHeaders headers = new RecordHeaders();

    KafkaProducerTest() throws ReflectiveOperationException {
        TargetFields.set(record, "topic", "orders");
        TargetFields.set(record, "headers", headers);
    }

    @AfterEach
    void reset() {
        ConfMTrace.mtrace_enabled = false;
        TraceContextManager.detach();
    }

    @Test
    void sendIsStepAndItsHeadersCarryTraceToListener() {
        ConfMTrace.mtrace_enabled = true;
        TraceContext ctx = TxTrace.startTx("producer");
        // 0x5eed is an arbitrary mtid that must reappear in the listener's transaction.
        ctx.mtid = 0x5eed;
        // An already completed future is handed in as send's result, so send returns at once.
        OriginMethod.handIn(() -> CompletableFuture.completedFuture(null));
        producer.send(record, null);
        TxTrace.endTx(ctx, null);

        HttpcStepX step = (HttpcStepX) ctx.profile.get(0);
        assertEquals(ConfTrace.trace_kafka_name_producer, step.driver);
        assertEquals("orders", step.url);
        // The poid key, the first spec key and a W3C "traceparent" must all be written into the
        // record's headers.
        assertNotNull(headers.lastHeader(ConfMTrace._trace_mtrace_poid_key));
        assertNotNull(headers.lastHeader(ConfMTrace._trace_mtrace_spec_key1));
        assertNotNull(headers.lastHeader("traceparent"));

        // The received record reuses the same RecordHeaders that send filled in, so the listener
        // reads exactly what the producer wrote.
        ConsumerRecord<String, String> received = new ConsumerRecord<>("orders", 0, 0, 0L, TimestampType.CREATE_TIME,
                null, -1, -1, null, "v", headers);
        TraceContext[] listener = new TraceContext[1];
        OriginMethod.handIn(() -> listener[0] = TraceContextManager.getLocalContext());
        new RecordMessagingMessageListenerAdapter<String, String>() {
        }.onMessage(received, null, null);
        // The listener's transaction takes the producer's mtid, its txid as caller and the
        // producer step's id as caller step.
        assertEquals(0x5eed, listener[0].mtid);
        assertEquals(ctx.txid, listener[0].mcaller_txid);
        assertEquals(step.stepId, listener[0].mcaller_stepId);
    }

    @Test
    void failedSendClosesStepWithError() {
        TraceContext ctx = TxTrace.startTx("producer");
        IllegalStateException failure = new IllegalStateException("broker down");
        OriginMethod.handIn(() -> {
            throw failure;
        });
        // The failure passes out of send unchanged and is also stored on the step at index 0.
        assertSame(failure, assertThrows(IllegalStateException.class, () -> producer.send(record, null)));
        assertSame(failure, ((HttpcStepX) ctx.profile.get(0)).error);
    }

    @Test
    void recordWithTxidStartsTestTransactionEndedByFuture() throws Exception {
        // With txid set, send starts a transaction named "[kafka test]" plus the topic and leaves
        // it attached to the thread. Its mtid, caller txid and caller step id are copied from
        // these three fields: 9, 7 and 11.
        record.txid = 7;
        record.mtid = 9;
        record.stepId = 11;
        OriginMethod.handIn(() -> CompletableFuture.completedFuture(null));
        Future<RecordMetadata> future = producer.send(record, null);
        TraceContext ctx = TraceContextManager.getLocalContext();
        assertEquals("[kafka test]orders", ctx.name);
        assertEquals(9, ctx.mtid);
        assertEquals(7, ctx.mcaller_txid);
        assertEquals(11, ctx.mcaller_stepId);
        // The transaction stays open until future.get() returns.
        assertFalse(ctx.closed);
        future.get();
        assertTrue(ctx.closed);
    }

    @Test
    void recordWithTxidEndedByCallbackWithoutFuture() {
        record.txid = 7;
        Exception[] called = new Exception[1];
        // A future from CompletableFuture::new never completes, so only the callback can close the
        // transaction.
        OriginMethod.handIn(CompletableFuture::new);
        Future<RecordMetadata> future = producer.send(record, (metadata, exception) -> called[0] = exception);
        TraceContext ctx = TraceContextManager.getLocalContext();
        // the callback handed to Kafka is the returned future; the stand-in cannot pass it on, so the test calls it
        IllegalStateException failure = new IllegalStateException("not delivered");
        ((Callback) future).onCompletion(null, failure);
        // The user's callback receives the exception, and the transaction is closed with that
        // exception as its error.
        assertSame(failure, called[0]);
        assertTrue(ctx.closed);
        assertSame(failure, ctx.error);
    }
}
