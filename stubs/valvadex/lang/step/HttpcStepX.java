/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.lang.step;

public class HttpcStepX extends Step {
    public String driver;
    public String host;
    public int port;
    public String url;
    public long stepId;
    public int status;
    public String reason;
    public Throwable error;

    public String toString() {
        return "HTTPC " + driver + " " + host + ":" + port + url + " status=" + status + " reason=" + reason
                + " step=" + Long.toHexString(stepId) + " elapsed=" + elapsed + "ms error=" + error;
    }
}
