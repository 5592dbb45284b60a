/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.lang.step;

public class SqlStepX extends Step {
    public int dbc;
    public String sql;
    public String param;
    public Throwable error;

    public String toString() {
        return "SQL dbc=" + dbc + " " + sql + " [" + param + "] elapsed=" + elapsed + "ms error=" + error;
    }
}
