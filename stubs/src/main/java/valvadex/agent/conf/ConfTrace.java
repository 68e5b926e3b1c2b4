/* Stand-in of the valvadex agent (the host, not available here): the trace settings it reads. */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.StringSet;

public class ConfTrace {
	public static String trace_kafka_name_producer;
	public static boolean trace_spring_async_annotation_enabled;
	public static boolean trace_spring_async_annotation_mtrace_enabled;
	public static String trace_spring_async_annotation_name_prefix;
	public static boolean _has_changed_spring_async_annotation_name_prefix;
	public static StringSet trace_http_header_ignore_keys;

	static {
		apply(Configure.getInstance());
	}

	public static void apply(Configure conf) {
		trace_kafka_name_producer = conf.getValue("trace_kafka_name_producer", "KafkaProducer");
		trace_spring_async_annotation_enabled = conf.getBoolean("trace_spring_async_annotation_enabled", true);
		trace_spring_async_annotation_mtrace_enabled = conf.getBoolean("trace_spring_async_annotation_mtrace_enabled", false);
		String prefix = conf.getValue("trace_spring_async_annotation_name_prefix", "Async");
		_has_changed_spring_async_annotation_name_prefix = trace_spring_async_annotation_name_prefix != null
				&& !prefix.equals(trace_spring_async_annotation_name_prefix);
		trace_spring_async_annotation_name_prefix = prefix;
		trace_http_header_ignore_keys = new StringSet(conf.getValue("trace_http_header_ignore_keys", ""));
	}
}
