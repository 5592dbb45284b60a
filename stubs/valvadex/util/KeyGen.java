/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.util;

import java.util.concurrent.ThreadLocalRandom;

public class KeyGen {
    public static long next() {
        return ThreadLocalRandom.current().nextLong();
    }
}
