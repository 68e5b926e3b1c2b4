package valvadex.reactive;

import java.util.function.Function;

import org.reactivestreams.Publisher;

import reactor.core.Scannable;
import reactor.core.publisher.Hooks;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Operators;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * Carries a transaction's context through Reactor: every signal reaches a subscriber through a
 * ContextLifter that attaches the context to the thread the signal arrives on.
 */
public class HookReactive {
	private static boolean hooked;

	/** Wraps, once for all, each operator's subscriber with the context attached when it subscribes. */
	public static synchronized void hookOperator() {
		if (hooked) {
			return;
		}
		hooked = true;
		Hooks.onEachOperator(HookReactive.class.getName(), Operators.liftPublisher((publisher, subscriber) -> {
			TraceContext ctx = TraceContextManager.getLocalContext();
			return ctx == null ? subscriber : new ContextLifter<>(subscriber, Scannable.from(publisher), publisher, ctx);
		}));
	}

	public static <T> Mono<T> traceSubscriber(Mono<T> mono, TraceContext ctx) {
		Function<? super Publisher<T>, ? extends Publisher<T>> lift = Operators.liftPublisher(
				(publisher, subscriber) -> new ContextLifter<>(subscriber, Scannable.from(publisher), publisher, ctx));
		return Mono.from(lift.apply(mono));
	}
}
