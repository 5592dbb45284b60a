/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.agent.conf;

import java.util.Arrays;
import java.util.HashSet;

/** The trace settings, taken once from the system properties of the same names. */
public class ConfTrace {
    public static String trace_kafka_name_producer = System.getProperty("trace_kafka_name_producer", "kafka-producer");
    public static String trace_kafka_name_consumer = System.getProperty("trace_kafka_name_consumer", "kafka-consumer");
    public static KeySet trace_http_header_ignore_keys =
            new KeySet(System.getProperty("trace_http_header_ignore_keys", "cookie,authorization"));

    /** Comma separated keys. */
    public static class KeySet extends HashSet<String> {
        public KeySet(String keys) {
            super(Arrays.asList(keys.split(",")));
        }

        public boolean hasKey(String key) {
            return contains(key);
        }
    }
}
