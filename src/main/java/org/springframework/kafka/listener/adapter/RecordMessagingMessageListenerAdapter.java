/*
 * Wraps each Kafka record passed to onMessage in a trace transaction named from the configured
 * consumer label and the record's topic. When a context starts, the record headers are fed into
 * it; anything OriginMethod.call() throws is stored and rethrown.
 */
package org.springframework.kafka.listener.adapter;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.lang.Nullable;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.spring2_1.KafkaProfile;

@Weaving
public abstract class RecordMessagingMessageListenerAdapter<K, V> {
    public void onMessage(ConsumerRecord<K, V> record, @Nullable Acknowledgment acknowledgment, Consumer<?, ?> consumer) {
        TraceContext ctx = TxTrace.startTx("[" + ConfTrace.trace_kafka_name_consumer + "] " + record.topic());
        // startTx can return null, so headers are read only when a context exists.
        if (ctx != null) {
            KafkaProfile.recvKafkaHeader(ctx, record.topic(), record.headers());
        }
        Throwable error=null;
        try {
            OriginMethod.call();
        } catch (Throwable t) {
            error = t;
            throw t;
        } finally {
            // Runs on success or failure; error stays null after a normal return.
            TxTrace.endTx(ctx, error);
        }
    }
}
