/*
 * Checks that, once HookReactive.hookOperator has run, block on a Mono.just chain works on a
 * Reactor parallel thread and passes its error on. Turning trace_mono_just_block_enabled off
 * brings back the IllegalStateException.
 */
package valvadex.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import valvadex.reactive.HookReactive;

class MonoBlockTest {
	static <T> T onNonBlockingThread(Callable<T> task) {
		// Runs task on a parallel thread, where block is not allowed, while the outer block waits
		// on the test thread.
		return Mono.fromCallable(task).subscribeOn(Schedulers.parallel()).block();
	}

	@Test
	void blockOnLiftedJust() {
		HookReactive.hookOperator();
		assertEquals("x", onNonBlockingThread(() -> Mono.just("x").block()));

		RuntimeException error = assertThrows(RuntimeException.class, () -> onNonBlockingThread(
				() -> Mono.just("x").map(v -> { throw new IllegalArgumentException("bad " + v); }).block()));
		assertEquals("bad x", error.getMessage());
		assertEquals("#block terminated with an error", error.getSuppressed()[0].getMessage());

		Host.set("trace_mono_just_block_enabled", "false");
		try {
			assertThrows(IllegalStateException.class, () -> onNonBlockingThread(() -> Mono.just("x").block()));
		} finally {
			Host.set("trace_mono_just_block_enabled", "true");
		}
	}
}
