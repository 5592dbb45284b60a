/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.agent.api.weaving;

import java.util.function.Supplier;

/**
 * The library's original method body. Nothing is woven by the stand-in, so the caller of a woven
 * method hands the original body in with {@link #handIn} before the call; the next call() on that
 * thread takes it and returns its result (null when none was handed in).
 */
public class OriginMethod {
    private static final ThreadLocal<Supplier<?>> origin = new ThreadLocal<>();

    public static void handIn(Supplier<?> body) {
        origin.set(body);
    }

    @SuppressWarnings("unchecked")
    public static <T> T call() {
        Supplier<?> body = origin.get();
        origin.remove();
        return body == null ? null : (T) body.get();
    }

    public static <T> T callDataAccessException() {
        return call();
    }
}
