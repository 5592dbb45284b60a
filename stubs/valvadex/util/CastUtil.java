/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.util;

public class CastUtil {
    /** The number in the text; 0 when it holds none. */
    public static long clong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
