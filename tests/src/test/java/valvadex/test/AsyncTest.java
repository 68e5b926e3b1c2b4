/*
 * Checks that a Spring @Async call made inside a transaction leaves a method step and a "Spring
 * Async" message step in the caller's profile, and runs in a child transaction of its own. The
 * child links back through the message's ctxid and stepId attributes. A failing async method still
 * ends its child transaction, with the thrown exception recorded.
 */
package valvadex.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.MethodStep;

class AsyncTest {
	public static class Worker {
		@Async
		public CompletableFuture<Long> txid() {
			// Returns the txid of the transaction active on the executor thread, so the test can
			// match it with the ctxid attribute.
			return CompletableFuture.completedFuture(TraceContextManager.getLocalContext().txid);
		}

		@Async
		public CompletableFuture<Long> fail() {
			// The exception reaches the caller through the returned future, as an
			// ExecutionException from get, not from the call itself.
			throw new IllegalStateException("async failure");
		}
	}

	@Configuration
	@EnableAsync
	static class Config {
		@Bean
		Worker worker() {
			return new Worker();
		}
	}

	@Test
	void asyncMethodRunsInChildTransaction() throws Exception {
		try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(Config.class)) {
			Worker worker = spring.getBean(Worker.class);
			TraceContext ctx = TxTrace.startTx("async");
			CompletableFuture<Long> txid;
			CompletableFuture<Long> failed;
			try {
				txid = worker.txid();
				failed = worker.fail();
			} finally {
				// Ended in finally so the caller's profile is complete before it is read below.
				TxTrace.endTx(ctx, null);
			}
			assertEquals("Async Worker.txid", ((MethodStep) ctx.profile.get(0)).name);
			MessageStepX message = (MessageStepX) ctx.profile.get(1);
			assertEquals("Spring Async", message.title);
			long childTxid = message.attrs.get("ctxid").value;
			assertEquals(childTxid, txid.get());
			TraceContext child = Host.ended("Async Worker.txid").get(0);
			assertEquals(childTxid, child.txid);
			assertEquals(ctx.txid, child.mcaller_txid);
			assertEquals(message.attrs.get("stepId").value, child.mcaller_stepId);

			assertThrows(ExecutionException.class, failed::get);
			assertTrue(Host.ended("Async Worker.fail").get(0).exception instanceof IllegalStateException);
		}
	}
}
