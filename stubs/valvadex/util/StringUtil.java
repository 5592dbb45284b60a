/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.util;

public class StringUtil {
    public static String limiting(String text, int max) {
        return text == null || text.length() <= max ? text : text.substring(0, max);
    }
}
