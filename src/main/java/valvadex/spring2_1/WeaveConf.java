/*
 * Holds this plugin's weaving switches as static flags read from the agent Configure, with
 * defaults given by the getBoolean fallbacks. The static block loads them once when the class
 * initializes and registers a runnable under the plugin title, so ConfObserver can rerun config()
 * when settings change.
 */
package valvadex.spring2_1;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
	public static String weaving_plugin_title = "weaving@spring-boot-2.1";
	public static final String wtp_tx_exchange = "wtp-tx-exchange";

	public static boolean springboot_undertow_enabled = true;
	public static boolean springboot_dispatcher_enabled = true;
	public static boolean springboot_reactor_handler_enabled = true;
	public static boolean springboot_header_exchange_enabled = true;
	public static boolean springboot_async_annotation_enabled = true;

	public static boolean trace_mono_just_block_enabled = true;
	public static boolean trace_reactor_hooks_operator_enabled = false;
	public static boolean trace_reactor_schedulers_enabled = true;

	public static boolean trace_r2dbc_mysql_system_query_enabled = false;
	static {
		config();
		ConfObserver.add(weaving_plugin_title, new Runnable() {
			public void run() {
				config();
			}
		});
	}

	protected static void config() {
		Configure conf = Configure.getInstance();

		springboot_undertow_enabled = conf.getBoolean("springboot_undertow_enabled", true);
		springboot_dispatcher_enabled = conf.getBoolean("springboot_dispatcher_enabled", true);
		springboot_reactor_handler_enabled = conf.getBoolean("springboot_reactor_handler_enabled", true);
		// Has no key of its own: true when either the reactor handler or the Undertow switch is
		// on, false only when both are off.
		springboot_header_exchange_enabled = springboot_reactor_handler_enabled || springboot_undertow_enabled;
		springboot_async_annotation_enabled = conf.getBoolean("springboot_async_annotation_enabled", true);

		trace_mono_just_block_enabled = conf.getBoolean("trace_mono_just_block_enabled", true);
		trace_reactor_hooks_operator_enabled = conf.getBoolean("trace_reactor_hooks_operator_enabled", false);
		trace_reactor_schedulers_enabled = conf.getBoolean("trace_reactor_schedulers_enabled", true);

		trace_r2dbc_mysql_system_query_enabled = conf.getBoolean("trace_r2dbc_mysql_system_query_enabled", false);
	}
}
