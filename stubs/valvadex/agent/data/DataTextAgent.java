/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.agent.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The texts that steps name by hash. */
public class DataTextAgent {
    public static final DataTextAgent MESSAGE = new DataTextAgent();

    private final Map<Integer, String> texts = new ConcurrentHashMap<>();

    public void add(int hash, String text) {
        texts.put(hash, text);
    }

    public String get(int hash) {
        return texts.get(hash);
    }
}
