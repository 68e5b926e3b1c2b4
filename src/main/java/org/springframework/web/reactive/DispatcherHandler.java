package org.springframework.web.reactive;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.reactive.HookReactive;
import valvadex.util.CastUtil;

@Weaving
public class DispatcherHandler {
	public Mono<Void> handle(ServerWebExchange exchange) {
		ServerHttpRequest request = exchange.getRequest();
		TraceContext ctx = null;
		String txidStr = request.getHeaders().getFirst("wtp-tx-exchange");
		if (txidStr != null) {
			long txid = CastUtil.clong(txidStr);
			if (txid != 0) {
				ctx = TraceContextManager.getContext(txid);
			}
		}
		if (ctx != null) {
			exchange.getAttributes().put("wtp-tx-exchange", String.valueOf(ctx.txid));
			TraceContextManager.attach(ctx);
		}
		HookReactive.hookOperator();

		Mono<Void> m = OriginMethod.call();

		if (ctx == null)
			return m;

		TraceContextManager.detach();

		return HookReactive.traceSubscriber(m, ctx);
	}
}
