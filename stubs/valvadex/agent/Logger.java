/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.agent;

public class Logger {
    public static void println(String message) {
        System.out.println("[valvadex] " + message);
    }

    public static void println(String id, String message) {
        println(id + " " + message);
    }

    public static void println(String message, Throwable t) {
        println(message + " " + t);
    }

    public static void println(String id, String message, Throwable t) {
        println(id + " " + message + " " + t);
    }

    /** The agent prints such a message at most once in 'interval' seconds; the stand-in prints each. */
    public static void println(String id, int interval, String message) {
        println(id, message);
    }

    public static void println(String id, int interval, Throwable t) {
        println(id, t);
    }
}
