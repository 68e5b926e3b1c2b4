/*
 * Runs ScheduledMethodRunnable directly. With trace_springboot_scheduled_enabled off, no
 * transaction is seen or ended. With it on, each run is a transaction named "(Scheduled) " plus
 * class and method, which the method sees as its local context; an exception is rethrown unchanged
 * and kept as the transaction's exception.
 */
package valvadex.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.scheduling.support.ScheduledMethodRunnable;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

class ScheduledTest {
	/**
	 * One shared instance, so assertSame can tell it apart from a wrapped or copied exception.
	 */
	static final IllegalStateException failure = new IllegalStateException("scheduled failure");
	static TraceContext seen;

	public void tick() {
		seen = TraceContextManager.getLocalContext();
	}

	public void fail() {
		throw failure;
	}

	@Test
	void runIsTracedOnlyWhenEnabled() throws Exception {
		String name = "(Scheduled) " + ScheduledTest.class.getName() + ".tick";
		new ScheduledMethodRunnable(this, getClass().getMethod("tick")).run();
		assertEquals(null, seen);
		assertTrue(Host.ended(name).isEmpty());

		Host.set("trace_springboot_scheduled_enabled", "true");
		try {
			new ScheduledMethodRunnable(this, getClass().getMethod("tick")).run();
			assertSame(seen, Host.ended(name).get(0));

			ScheduledMethodRunnable failing = new ScheduledMethodRunnable(this, getClass().getMethod("fail"));
			assertSame(failure, assertThrows(IllegalStateException.class, failing::run));
			assertSame(failure, Host.ended("(Scheduled) " + ScheduledTest.class.getName() + ".fail").get(0).exception);
		} finally {
			// Set back off so other tests run untraced.
			Host.set("trace_springboot_scheduled_enabled", "false");
		}
	}
}
