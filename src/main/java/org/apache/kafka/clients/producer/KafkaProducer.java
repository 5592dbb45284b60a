/*
 * Wraps KafkaProducer.send so that each send is recorded as an outgoing call on the current trace,
 * with a stepId taken from the record headers. When the record carries a caller txid, it also
 * starts a separate transaction linked to that caller. MyFuture closes that transaction. It acts
 * as both the user's callback and the returned Future: broker completion, get and cancel each call
 * endTx and then clear sCtx. The outgoing-call record ends when send returns or throws, not when
 * the broker acknowledges the record.
 */
package org.apache.kafka.clients.producer;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.spring2_1.KafkaProfile;

@Weaving
abstract public class KafkaProducer<K, V> implements Producer<K, V> {
    @Override
    public Future<RecordMetadata> send(ProducerRecord<K, V> record, Callback callback) {
        TraceContext sCtx = null;
        // A nonzero txid on the record starts a linked transaction that copies the caller's mtid,
        // txid and stepId.
        if (record.txid != 0) {
            sCtx = TxTrace.startTx("[kafka test]" + record.topic());
            if (sCtx != null) {
                sCtx.mtid = record.mtid;
                sCtx.mcaller_txid = record.txid;
                sCtx.mcaller_stepId = record.stepId;
            }
        }
        Headers header = record.headers();
        String topic = record.topic();
        HttpCallSpec spec = new HttpCallSpec();
        spec.driver = ConfTrace.trace_kafka_name_producer;
        // Only the topic is known here, so host stays empty, port stays zero and the topic serves
        // as the url.
        spec.host = "";
        spec.port = 0;
        spec.url = topic;
        spec.stepId = KafkaProfile.sendKafkaHeader(header);

        HttpcContext ctx = TxHttpC.startHttpCall(spec);

        Throwable thr = null;
        Future<RecordMetadata> out = null;
        MyFuture traced = null;
        if (sCtx != null) {
            // Kafka calls it back when the send completes, so the transaction ends even if no one waits on the future
            callback = traced = new MyFuture(null, sCtx, callback);
        }
        try {
            out = OriginMethod.call();
            // traced gets the real Future after the send returns and replaces it, so the caller's
            // get and cancel calls go through MyFuture.
            if (sCtx != null) {
                traced.out = out;
                out = traced;
            }
            return out;
        } catch (Throwable t) {
            thr = t;
            // On a synchronous failure the linked transaction ends with the thrown error before it
            // is rethrown.
            TxTrace.endTx(sCtx, t);
            throw t;
        } finally {
            // The outgoing-call record always ends here, with the error message when send threw
            // and with nulls otherwise.
            if (thr != null) {
                TxHttpC.endHttpCall(ctx, 0, thr.getMessage(), thr);
            } else {
                TxHttpC.endHttpCall(ctx, 0, null, null);
            }
        }
    }

    /**
     * out is null until send returns; onCompletion does not touch it, so an early completion still
     * ends the transaction.
     */
    public static class MyFuture implements Future<RecordMetadata>, Callback {
        Future<RecordMetadata> out;
        TraceContext sCtx;
        Callback callback;

        public MyFuture(Future<RecordMetadata> out, TraceContext sCtx, Callback callback) {
            this.out = out;
            this.sCtx = sCtx;
            this.callback = callback;
        }

        @Override
        public void onCompletion(RecordMetadata metadata, Exception exception) {
            try {
                if (callback != null) {
                    callback.onCompletion(metadata, exception);
                }
            } finally {
                TxTrace.endTx(sCtx, exception);
                sCtx = null;
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            try {
                return out.cancel(mayInterruptIfRunning);
            } finally {
                TxTrace.endTx(sCtx, null);
                sCtx = null;
            }
        }

        @Override
        public boolean isCancelled() {
            // Status queries only delegate and never end the transaction.
            return out.isCancelled();
        }

        @Override
        public boolean isDone() {
            return out.isDone();
        }

        @Override
        public RecordMetadata get() throws InterruptedException, ExecutionException {
            try {
                return out.get();
            } finally {
                TxTrace.endTx(sCtx, null);
                sCtx = null;
            }
        }

        @Override
        public RecordMetadata get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            try {
                return out.get(timeout, unit);
            } finally {
                TxTrace.endTx(sCtx, null);
                sCtx = null;
            }
        }
    }
}
