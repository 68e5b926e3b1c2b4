/* Stand-in of the valvadex agent (the host, not available here): the settings of the trace across services. */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfMTrace {
	public static boolean mtrace_enabled;
	public static boolean stat_mtrace_enabled;
	public static boolean mtid_mtrace_enabled;
	public static boolean mtrace_traceparent_enabled;
	public static boolean mtrace_alltx_enabled;
	public static int mtrace_rate;
	public static String custom_trace_header_key;
	public static boolean _custom_trace_header_enabled;
	public static String _trace_mtrace_poid_key;
	public static String _trace_mtrace_spec_key1;
	public static String _trace_mtrace_caller_key;
	public static String _trace_mtrace_traceparent_key;

	static {
		apply(Configure.getInstance());
	}

	public static void apply(Configure conf) {
		mtrace_enabled = conf.getBoolean("mtrace_enabled", true);
		stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", true);
		mtid_mtrace_enabled = conf.getBoolean("mtid_mtrace_enabled", true);
		mtrace_traceparent_enabled = conf.getBoolean("mtrace_traceparent_enabled", true);
		mtrace_alltx_enabled = conf.getBoolean("mtrace_alltx_enabled", true);
		mtrace_rate = conf.getInt("mtrace_rate", 100);
		custom_trace_header_key = conf.getValue("custom_trace_header_key", "");
		_custom_trace_header_enabled = custom_trace_header_key.length() > 0;
		_trace_mtrace_poid_key = conf.getValue("mtrace_poid_key", "x-valvadex-poid");
		_trace_mtrace_spec_key1 = conf.getValue("mtrace_spec_key1", "x-valvadex-spec1");
		_trace_mtrace_caller_key = conf.getValue("mtrace_caller_key", "x-valvadex-caller");
		_trace_mtrace_traceparent_key = conf.getValue("mtrace_traceparent_key", "traceparent");
	}
}
