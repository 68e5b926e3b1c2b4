/*
 * Wraps a Reactor subscriber so the agent's TraceContext is attached to the current thread before
 * each signal reaches it, keeping trace data available when a reactive chain runs on other
 * threads. It sits between the upstream and the real subscriber: onSubscribe stores the upstream
 * Subscription and hands this wrapper downstream, so demand and cancellation from the subscriber
 * also pass through it.
 */
package valvadex.reactive;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscription;

import reactor.core.CoreSubscriber;
import reactor.core.Scannable;
import reactor.util.context.Context;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class ContextLifter<T> implements WtpSubscription<T>, Scannable {
	
	private final CoreSubscriber<T> coreSubscriber;
	private final Context context;
	private final Scannable scannable;
	private final Publisher publisher;
	private final TraceContext wctx;
	private Subscription orgSubs;
	
	public ContextLifter(CoreSubscriber<T> coreSubscriber, Scannable scannable, Publisher publisher, TraceContext wctx) {
		this.coreSubscriber = coreSubscriber;
		// The Reactor Context is captured once here and returned unchanged by currentContext.
		this.context = coreSubscriber.currentContext();
		this.scannable = scannable;
		this.publisher = publisher;
		this.wctx = wctx;
	}

	@Override
	public void onSubscribe(Subscription subs) {
		TraceContextManager.attach(wctx);
		orgSubs = subs;
		coreSubscriber.onSubscribe(this);
	}

	@Override
	public void onNext(T t) {
		TraceContextManager.attach(wctx);
		coreSubscriber.onNext(t);
	}

	@Override
	public void onError(Throwable throwable) {
		TraceContextManager.attach(wctx);
		coreSubscriber.onError(throwable);
	}

	@Override
	public void onComplete() {
		TraceContextManager.attach(wctx);
		coreSubscriber.onComplete();
	}

	@Override
	public void request(long n) {
		// Demand is forwarded to the upstream without attaching the trace context, unlike the
		// other signals.
		orgSubs.request(n);
	}

	@Override
	public void cancel() {
		TraceContextManager.attach(wctx);
		orgSubs.cancel();
	}

	@Override
	public Context currentContext() {
		return this.context;
	}

	@Override
	public Object scanUnsafe(Attr key) {
		// Lets Reactor's Scannable introspection walk the chain: PARENT is the upstream
		// subscription, ACTUAL the wrapped subscriber, and any other key gives null.
		if (key == Attr.PARENT) return orgSubs;
        if (key == Attr.ACTUAL) return this.coreSubscriber;
        return null;
	}
}
