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
import valvadex.util.CastUtil;

@Weaving
public abstract class NettyRoutingFilter implements GlobalFilter, Ordered {
    
    static ThreadLocal<TrxStat> httpTraceCtx = new ThreadLocal<TrxStat>();

    public Mono<Void> filter(final ServerWebExchange exchange, GatewayFilterChain chain) {
        final TrxStat trStat = new TrxStat();
        
        try {
            TraceContext ctx = null;
     
            // transaction id from the exchange attribute, else from the request header
            String txidStr = (String) exchange.getAttribute("wtp-tx-exchange");

            if (txidStr != null && txidStr.length() > 0) {
                long txid = CastUtil.clong(txidStr);
                ctx = TraceContextManager.getContext(txid);
            } else {
                txidStr = exchange.getRequest().getHeaders().getFirst("wtp-tx-exchange");

                if (txidStr != null && txidStr.length() > 0) {
                    long txid = CastUtil.clong(txidStr);
                    ctx = TraceContextManager.getContext(txid);
                }
            }
            if (ctx != null) {
                TraceContextManager.attach(ctx);
                HookReactive.hookOperator();

                URI requestUrl = exchange.getRequiredAttribute(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR);
                if (requestUrl != null) {
                    HttpCallSpec spec = new HttpCallSpec();
                    spec.driver = "SpringGateway";
                    spec.host = requestUrl.getHost();
                    spec.port = requestUrl.getPort();
                    spec.url = requestUrl.getPath();
                    spec.stepId = ctx.httpc_stepId;
                    trStat.hctx = TxHttpC.startHttpCall(spec);
                    ctx.httpc_stepId = 0;
                } else {
                    Logger.println("SpringGW", 60, "warning GATEWAY_REQUEST_URL_ATTR is null");
                }

            }

        } catch (Throwable e) {
            Logger.println("SpringGW", 10, "filter-start: "+e);
        }
        
        try {
            Mono<Void> out = (Mono<Void>) OriginMethod.call();
            TraceContextManager.detach();
            return out.doOnError(thr -> {
                trStat.thr = (Throwable)thr;
            }).doFinally(signal -> {
                try {
                    TraceContext ctx = null;
                    
                    String txidStr = (String) exchange.getAttribute("wtp-tx-exchange");
                    if (txidStr != null && txidStr.length() > 0) {
                        long txid = CastUtil.clong(txidStr);
                        ctx = TraceContextManager.getContext(txid);
                    } else {
                        txidStr = exchange.getRequest().getHeaders().getFirst("wtp-tx-exchange");
                        if (txidStr != null && txidStr.length() > 0) {
                            long txid = CastUtil.clong(txidStr);
                            ctx = TraceContextManager.getContext(txid);
                        }
                    }
    
    
                    Object clientRes = exchange.getAttributes().get(ServerWebExchangeUtils.CLIENT_RESPONSE_ATTR);
                    status(clientRes, trStat);
                    TxHttpC.endHttpCall(trStat.hctx, trStat.code, trStat.reason, trStat.thr);
    
                } catch (Throwable  t) {
                    Logger.println("SpringGW", 10, "filter-end:"+t);
                }
            });
        } finally {
            httpTraceCtx.set(null);
        }
    }

    private void status(Object res, TrxStat trStat) {
        try {
            if (res instanceof HttpClientResponse) {
                HttpClientResponse response = (HttpClientResponse) res;

                HttpResponseStatus status = response.status();
                trStat.code = status.code();
                if (trStat.code != 200) {
                    trStat.reason = status.reasonPhrase();
                }
            }
        } catch (Throwable t) {
            Logger.println("SpringGW", 120, "filter:" + t);
        }
    }
}
