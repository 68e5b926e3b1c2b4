package valvadex.test;

import java.util.List;
import java.util.stream.Collectors;

import valvadex.agent.Configure;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/** What the tests read from the stand-in host, and the settings they change through it. */
class Host {
	static List<TraceContext> ended(String name) {
		return TraceContextManager.getEnded().stream().filter(c -> c.name.equals(name)).collect(Collectors.toList());
	}

	static void set(String key, String value) {
		System.setProperty(key, value);
		Configure.getInstance().reload();
	}
}
