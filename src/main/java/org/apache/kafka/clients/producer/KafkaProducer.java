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
        spec.host = "";
        spec.port = 0;
        spec.url = topic;
        spec.stepId = KafkaProfile.sendKafkaHeader(header);

        HttpcContext ctx = TxHttpC.startHttpCall(spec);

        Throwable thr = null;
        Future<RecordMetadata> out = null;
        try {
            out = OriginMethod.call();
            if (sCtx != null) {
                out = new MyFuture(out, sCtx);
            }
            return out;
        } catch (Throwable t) {
            thr = t;
            throw t;
        } finally {
            if (thr != null) {
                TxHttpC.endHttpCall(ctx, 0, thr.getMessage(), thr);
            } else {
                TxHttpC.endHttpCall(ctx, 0, null, null);
            }
        }
    }

    public static class MyFuture implements Future<RecordMetadata> {
        Future<RecordMetadata> out;
        TraceContext sCtx;

        public MyFuture(Future<RecordMetadata> out, TraceContext sCtx) {
            this.out = out;
            this.sCtx = sCtx;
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
