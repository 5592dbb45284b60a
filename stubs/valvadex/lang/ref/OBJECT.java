/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.lang.ref;

public class OBJECT<T> {
    public T value;
}
