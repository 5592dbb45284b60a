/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.util;

public class HashUtil {
    public static int hash(String text) {
        return text == null ? 0 : text.hashCode();
    }
}
