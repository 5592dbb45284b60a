/*
 * Tests that RecordMessagingMessageListenerAdapter.onMessage runs the listener call as a
 * transaction named "[kafka-consumer] " plus the topic. The transaction is closed even when the
 * call throws, and the error is recorded and rethrown. When the system property
 * trace_kafka_header_enabled is set, the record's headers are listed in a message step, with the
 * values of ignored keys replaced by '#'. The property is cleared after each test.
 */
package org.springframework.kafka.listener.adapter;

import static org.junit.jupiter.api.Assertions.*;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.record.TimestampType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;

class RecordMessagingMessageListenerAdapterTest {
    final RecordHeaders headers = new RecordHeaders();
    final ConsumerRecord<String, String> record = new ConsumerRecord<>("payments", 0, 0, 0L, TimestampType.CREATE_TIME,
            null, -1, -1, null, "v", headers);
    final TraceContext[] seen = new TraceContext[1];

    @AfterEach
    void reset() {
        System.clearProperty("trace_kafka_header_enabled");
    }

    /**
     * The handed-in call captures the thread's transaction, then throws the given failure or
     * returns null.
     */
    void onMessage(RuntimeException failure) {
        OriginMethod.handIn(() -> {
            seen[0] = TraceContextManager.getLocalContext();
            if (failure != null) {
                throw failure;
            }
            return null;
        });
        new RecordMessagingMessageListenerAdapter<String, String>() {
        }.onMessage(record, null, null);
    }

    @Test
    void listenerCallIsTransaction() {
        onMessage(null);
        // The name joins "[kafka-consumer] " with the record's topic, "payments".
        assertEquals("[kafka-consumer] payments", seen[0].name);
        assertTrue(seen[0].closed);

        IllegalStateException failure = new IllegalStateException("bad record");
        // The same exception comes out of onMessage, and the transaction still ends up closed with
        // it as its error.
        assertSame(failure, assertThrows(IllegalStateException.class, () -> onMessage(failure)));
        assertSame(failure, seen[0].error);
        assertTrue(seen[0].closed);
    }

    @Test
    void headersListedWithIgnoredKeysMasked() {
        System.setProperty("trace_kafka_header_enabled", "true");
        // "authorization" is expected to be an ignored key, so its value must not appear in the
        // step.
        headers.add("authorization", "secret".getBytes());
        headers.add("region", "eu".getBytes());
        onMessage(null);
        MessageStep step = (MessageStep) seen[0].profile.get(0);
        // Each header is written as key=value followed by a newline, with the bytes shown as text.
        assertTrue(step.desc.contains("region=eu\n"));
        assertTrue(step.desc.contains("authorization=#\n"));
        assertFalse(step.desc.contains("secret"));
    }
}
