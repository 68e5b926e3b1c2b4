package org.springframework.http.server.reactive;

import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.http.reactor.RequestReact;
import valvadex.http.reactor.ResponseReact;
import valvadex.lang.ref.OBJECT;
import valvadex.spring2_5.WeaveConf;

/**
 * Starts a transaction for each request that reactor-netty hands to WebFlux, passes its txid on in
 * the wtp-tx-exchange request header and ends it when the returned Mono ends.
 */
@Weaving
public class ReactorHttpHandlerAdapter {
	public Mono<Void> apply(HttpServerRequest reactorRequest, HttpServerResponse reactorResponse) {
		TraceContext ctx = WeaveConf.springboot_reactor_handler_enabled
				? TxTrace.startTx(new RequestReact(reactorRequest), new ResponseReact(reactorResponse)) : null;
		if (ctx == null) {
			return OriginMethod.call();
		}
		reactorRequest.requestHeaders().set(WeaveConf.wtp_tx_exchange, String.valueOf(ctx.txid));
		Mono<Void> out;
		try {
			out = OriginMethod.call();
		} finally {
			TraceContextManager.detach();
		}
		OBJECT<Throwable> error = new OBJECT<>();
		return out.doOnError(t -> error.value = t).doFinally(signal -> TxTrace.endTx(ctx, error.value));
	}
}
