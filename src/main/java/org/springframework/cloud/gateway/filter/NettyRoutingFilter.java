/*
 * Traces each routed gateway request as an outbound HTTP call inside the transaction whose id is
 * found under wtp-tx-exchange. filter looks up that context and attaches it while the start of the
 * call is recorded and OriginMethod.call builds the Mono, then detaches it. A TrxStat shared with
 * the Mono's callbacks carries the call context, any error and the response status until doFinally
 * ends the call.
 */
package org.springframework.cloud.gateway.filter;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.net.URI;

import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClientResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.reactive.HookReactive;
import valvadex.spring2_5.WeaveConf;
import valvadex.util.CastUtil;

@Weaving
public abstract class NettyRoutingFilter implements GlobalFilter, Ordered {
	static ThreadLocal<TrxStat> httpTraceCtx = new ThreadLocal<TrxStat>();
	

	public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain){
		TrxStat trStat = new TrxStat();

		try {
			TraceContext ctx = null;
			// The exchange attribute wins, and the request header is read only when the attribute
			// is null or empty. The text goes through CastUtil.clong, so "123" looks up context
			// 123.
			String txidStr = exchange.getAttribute(WeaveConf.wtp_tx_exchange);
			if (txidStr != null && txidStr.length() > 0) {
				long txid = CastUtil.clong(txidStr);
				ctx = TraceContextManager.getContext(txid);
			} else {
				txidStr = exchange.getRequest().getHeaders().getFirst(WeaveConf.wtp_tx_exchange);
				if (txidStr != null && txidStr.length() > 0) {
					long txid = CastUtil.clong(txidStr);
					ctx = TraceContextManager.getContext(txid);
				}
			}

			if (ctx != null) {
				TraceContextManager.attach(ctx);
				HookReactive.hookOperator();

		        // url
		        URI requestUrl = exchange.getRequiredAttribute(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR);
		        if (requestUrl != null) {
					HttpCallSpec spec = new HttpCallSpec();
					spec.driver = "SpringGateway";
					spec.host = requestUrl.getHost();
					spec.port = requestUrl.getPort();
					if (spec.port <= 0) {
						spec.port = "https".equals(requestUrl.getScheme()) ? 443 : 80;
					}
					spec.url = requestUrl.getPath();
					spec.stepId = ctx.httpc_stepId;

					// trStat.hctx stays null when no context or request URL was found.
					trStat.hctx = TxHttpC.startHttpCall(spec);

					// the step id is consumed by this call
					ctx.httpc_stepId = 0;
				} else {
					Logger.println("SpringGW", 60, "warning GATEWAY_REQUEST_URL_ATTR is null");
				}
			}
		} catch (Throwable e) {
        	// Failures while starting the trace are only logged, so routing still proceeds.
        	Logger.println("SpringGW", 10, "filter-start: " + e);
		}

		try {
			@SuppressWarnings("unchecked")
			Mono<Void> out = OriginMethod.call();

			return out.doOnError(thr -> {
				trStat.thr = thr;
			})
			.doFinally(signal -> {
				try {
					TraceContext ctx = null;
					String txidStr = exchange.getAttribute(WeaveConf.wtp_tx_exchange);
					if (txidStr != null && txidStr.length() > 0) {
						long txid = CastUtil.clong(txidStr);
						ctx = TraceContextManager.getContext(txid);
					} else {
						txidStr = exchange.getRequest().getHeaders().getFirst(WeaveConf.wtp_tx_exchange);
						if (txidStr != null && txidStr.length() > 0) {
							long txid = CastUtil.clong(txidStr);
							ctx = TraceContextManager.getContext(txid);
						}
					}

					// The status comes from the client response left in the exchange attributes.
					Object clientRes = exchange.getAttributes().get(ServerWebExchangeUtils.CLIENT_RESPONSE_ATTR);
					status(clientRes, trStat);

					TxHttpC.endHttpCall(trStat.hctx, trStat.code, trStat.reason, trStat.thr);
				} catch (Throwable t){
					Logger.println("SpringGW", 10, "filter-end:" + t);
				}
			});
		} finally {
			// Detaching happens once the Mono is assembled, or OriginMethod.call has thrown, and before
			// anything subscribes, so the context is bound to this thread only during OriginMethod.call.
			TraceContextManager.detach();
			httpTraceCtx.set(null);
		}
	}

	/**
	 * Reads the status only from an HttpClientResponse; for anything else code stays 0 and reason
	 * stays null. A 200 keeps reason null, while a 404 stores its reason phrase, for example Not
	 * Found.
	 */
	private void status(Object res, TrxStat trStat){
		try {
			if(res instanceof HttpClientResponse ){
				HttpClientResponse response = (HttpClientResponse) res;
				HttpResponseStatus status = response.status();
				trStat.code = status.code();
				if(trStat.code != 200){
					trStat.reason = status.reasonPhrase();
				}

			}
		} catch(Throwable t){
			Logger.println("SpringGW", 120, "filter:" + t);
		}
	}
}
