package org.apache.kafka.clients.producer;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.api.weaving.Weaving;

@Weaving
public class ProducerRecord<K, V> {
    // the trace of the transaction that made the record
    public long txid;
    public long mtid;
    public long stepId;

    private String topic;
    private Headers headers;

    public String topic() {
        return topic;
    }

    public Headers headers() {
        return headers;
    }
}
