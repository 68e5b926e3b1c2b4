/*
 * Binds a trace context to each reactive dispatch. It reuses the transaction found by the
 * request's txid, or starts one when none exists and dispatcher tracing is enabled. The context is
 * attached only while OriginMethod.call() builds the Mono and is detached afterwards. A
 * transaction started here ends when the Mono terminates, carrying the error it saw, and the Mono
 * is wrapped so its subscriber carries the context.
 */
package org.springframework.web.reactive;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.ref.OBJECT;
import valvadex.reactive.HookReactive;
import valvadex.spring2_5.RequestW;
import valvadex.spring2_5.ResponseW;
import valvadex.spring2_5.WeaveConf;
import valvadex.spring2_5.WebServerUtil;

@Weaving
public class DispatcherHandler {
	public Mono<Void> handle(ServerWebExchange exchange) {
		ServerHttpRequest request = exchange.getRequest();
		TraceContext ctx = null;
		long txid = WebServerUtil.getTxid(request);
		if (txid != 0) {
			ctx = TraceContextManager.getContext(txid);
		}
		TraceContext started = ctx == null && WeaveConf.springboot_dispatcher_enabled
				? TxTrace.startTx(new RequestW(request, exchange), new ResponseW(exchange.getResponse())) : null;
		if (started != null) {
			ctx = started;
		}
		if (ctx != null) {
			// The txid is stored as a string in the exchange attributes under the configured key.
			exchange.getAttributes().put(WeaveConf.wtp_tx_exchange, String.valueOf(ctx.txid));
			TraceContextManager.attach(ctx);
		}
		HookReactive.hookOperator();

		Mono<Void> m;
		try {
			m = OriginMethod.call();
		} finally {
			// Detaching in finally keeps the context off this thread even when building the Mono
			// throws.
			if (ctx != null)
				TraceContextManager.detach();
		}

		if (ctx == null)
			return m;

		// Only a transaction started in this call is ended here; a reused one is not ended by this
		// method.
		if (started != null) {
			OBJECT<Throwable> error = new OBJECT<>();
			m = m.doOnError(t -> error.value = t).doFinally(signal -> TxTrace.endTx(started, error.value));
		}

		return HookReactive.traceSubscriber(m, ctx);
	}
}
