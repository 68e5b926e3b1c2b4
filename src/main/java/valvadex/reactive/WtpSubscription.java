/*
 * Combines Subscription, CoreSubscriber and QueueSubscription with defaults that refuse fusion:
 * requestFusion answers NONE, so the queue methods carry no data and behave as an empty queue.
 */
package valvadex.reactive;

import org.reactivestreams.Subscription;

import reactor.core.CoreSubscriber;
import reactor.core.Fuseable;

interface WtpSubscription<T> extends Subscription, CoreSubscriber<T>, Fuseable.QueueSubscription<T> {

    default T poll() {
        return null;
    }

    default int requestFusion(final int i) {
        return Fuseable.NONE;
    }

    default int size() {
        return 0;
    }

    default boolean isEmpty() {
        return true;
    }

    default void clear() {
        //no-op
    }
}
