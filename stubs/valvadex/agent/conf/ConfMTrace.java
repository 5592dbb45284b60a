/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.agent.conf;

import valvadex.agent.Configure;

/** The multi-service trace settings, taken once from the system properties of the same names. */
public class ConfMTrace {
    private static final Configure conf = Configure.getInstance();

    public static boolean mtrace_enabled = conf.getBoolean("mtrace_enabled", false);
    public static boolean mtid_mtrace_enabled = conf.getBoolean("mtid_mtrace_enabled", true);
    public static boolean stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", true);
    public static boolean mtrace_traceparent_enabled = conf.getBoolean("mtrace_traceparent_enabled", true);
    public static boolean mtrace_alltx_enabled = conf.getBoolean("mtrace_alltx_enabled", false);
    public static int mtrace_rate = Integer.getInteger("mtrace_rate", 10);

    public static String _trace_mtrace_poid_key = System.getProperty("mtrace_poid_key", "x-valvadex-poid");
    public static String _trace_mtrace_spec_key1 = System.getProperty("mtrace_spec_key1", "x-valvadex-spec");
    public static String _trace_mtrace_caller_key = System.getProperty("mtrace_caller_key", "x-valvadex-caller");
    public static String _trace_mtrace_traceparent_key = System.getProperty("mtrace_traceparent_key", "traceparent");

    public static String custom_trace_header_key = System.getProperty("custom_trace_header_key", "");
    public static boolean _custom_trace_header_enabled = custom_trace_header_key.length() > 0;
}
