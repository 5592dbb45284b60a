/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.lang.step;

/** A step of a transaction's profile; start_time and elapsed in ms from the transaction's start. */
public abstract class Step {
    public int start_time;
    public int elapsed;
}
