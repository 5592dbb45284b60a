/* Example: does the host's part for one hook, the Kafka listener; not part of the plug-in. */
package valvadex.example;

import java.util.Arrays;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.record.TimestampType;
import org.springframework.kafka.listener.adapter.RecordMessagingMessageListenerAdapter;

import valvadex.agent.api.weaving.OriginMethod;

/**
 * Delivers Kafka records through the woven RecordMessagingMessageListenerAdapter.onMessage, handing in
 * the listener's own work (printing the value) as the original method. The first record carries a
 * traceparent header from an upstream service. Arguments: topic and values (default: orders and two values).
 */
public class KafkaListenerExample {
    static final String UPSTREAM_TRACEPARENT = "00-0000000000000000000000000012abcd-00000000000000ef-01";

    public static void main(String[] args) {
        String topic = args.length > 0 ? args[0] : "orders";
        List<String> values = args.length > 1 ? Arrays.asList(args).subList(1, args.length) : Arrays.asList("order-1", "order-2");

        RecordMessagingMessageListenerAdapter<String, String> adapter = new RecordMessagingMessageListenerAdapter<String, String>() {
        };
        for (int i = 0; i < values.size(); i++) {
            RecordHeaders headers = new RecordHeaders();
            if (i == 0) {
                headers.add("traceparent", UPSTREAM_TRACEPARENT.getBytes());
            }
            ConsumerRecord<String, String> record = new ConsumerRecord<>(topic, 0, i, 0L, TimestampType.CREATE_TIME,
                    null, -1, -1, null, values.get(i), headers);
            OriginMethod.handIn(() -> {
                System.out.println("listener: " + record.topic() + " offset " + record.offset() + " value " + record.value());
                return null;
            });
            adapter.onMessage(record, null, null);
        }
    }
}
