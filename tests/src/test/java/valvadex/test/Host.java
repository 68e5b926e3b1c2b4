package valvadex.test;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import valvadex.agent.Configure;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/** What the tests read from the stand-in host, and the settings they change through it. */
class Host {
	static List<TraceContext> ended(String name) {
		return TraceContextManager.getEnded().stream().filter(c -> c.name.equals(name)).collect(Collectors.toList());
	}

	/** Waits a while for what a reactive request records just after the caller got its answer. */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int wait = 0; !done.getAsBoolean() && wait < 100; wait++) {
			Thread.sleep(50);
		}
	}

	static void set(String key, String value) {
		System.setProperty(key, value);
		Configure.getInstance().reload();
	}
}
