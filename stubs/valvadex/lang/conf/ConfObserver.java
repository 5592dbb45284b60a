/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.lang.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Whom the agent tells when its settings change; the stand-in's settings never change. */
public class ConfObserver {
    private static final Map<String, Runnable> observers = new ConcurrentHashMap<>();

    public static void add(String name, Runnable observer) {
        observers.put(name, observer);
    }
}
