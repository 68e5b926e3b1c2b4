/*
 * block() picks its subscriber by a setting: the standard BlockingMonoSubscriber when Mono.just
 * block tracing is off, otherwise CustomBlockingMonoSubscriber. In both cases it subscribes first
 * and then waits for the single result.
 */
package reactor.core.publisher;

import org.reactivestreams.Subscriber;

import valvadex.agent.api.weaving.Weaving;
import valvadex.spring2_5.WeaveConf;

@Weaving
public abstract class MonoLiftFuseable<I, O> {
	public abstract void subscribe(Subscriber<? super O> subscriber);

	public O block() {
		if (!WeaveConf.trace_mono_just_block_enabled) {
			BlockingMonoSubscriber<O> subscriber = new BlockingMonoSubscriber<O>();
			subscribe(subscriber);
			return subscriber.blockingGet();
		}

		CustomBlockingMonoSubscriber<O> subscriber = new CustomBlockingMonoSubscriber<O>();
		subscribe(subscriber);
		return subscriber.blockingGet2();
	}
}
