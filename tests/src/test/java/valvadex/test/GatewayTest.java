/*
 * Sends one exchange through Spring Cloud Gateway's NettyRoutingFilter to a local JDK HttpServer
 * that answers 404 to every path. The exchange carries the transaction's txid as text under
 * WeaveConf.wtp_tx_exchange. The test checks that the routed call becomes a SpringGateway call
 * step in that transaction, with its host, port, path, status and reason.
 */
package valvadex.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.cloud.gateway.config.HttpClientProperties;
import org.springframework.cloud.gateway.filter.NettyRoutingFilter;
import org.springframework.cloud.gateway.filter.headers.HttpHeadersFilter;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;

import com.sun.net.httpserver.HttpServer;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.ApiCallStep;
import valvadex.spring2_5.WeaveConf;

class GatewayTest {
	@Test
	@SuppressWarnings("unchecked")
	void routedCallIsAStepOfTheExchangesTransaction() throws Exception {
		// Port 0 binds any free port; the URL below reads the bound one.
		HttpServer backend = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		backend.createContext("/", exchange -> {
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		backend.start();
		URI url = URI.create("http://localhost:" + backend.getAddress().getPort() + "/missing");
		// The cast goes through Object because ObjectProvider<List> cannot be cast to
		// ObjectProvider<List<HttpHeadersFilter>> directly; a new bean factory holds no header
		// filters.
		NettyRoutingFilter filter = new NettyRoutingFilter(HttpClient.create(),
				(ObjectProvider<List<HttpHeadersFilter>>) (Object) new DefaultListableBeanFactory().getBeanProvider(List.class),
				new HttpClientProperties());
		MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/route"));
		exchange.getAttributes().put(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR, url);
		exchange.getAttributes().put(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR,
				Route.async().id("backend").uri(url).predicate(e -> true).build());
		TraceContext ctx = TxTrace.startTx("gateway");
		// Detached so the thread holds no transaction: the step can reach ctx only through the
		// txid stored on the exchange.
		TraceContextManager.detach();
		exchange.getAttributes().put(WeaveConf.wtp_tx_exchange, String.valueOf(ctx.txid));
		try {
			filter.filter(exchange, e -> Mono.empty()).block();
			// The step is recorded after the Mono completes; await gives up after about five
			// seconds without failing, and the get(0) below then fails instead.
			Host.await(() -> !ctx.profile.isEmpty());
		} finally {
			TxTrace.endTx(ctx, null);
			backend.stop(0);
		}
		ApiCallStep step = (ApiCallStep) ctx.profile.get(0);
		assertEquals("SpringGateway", step.spec.driver);
		assertEquals("localhost", step.spec.host);
		assertEquals(url.getPort(), step.spec.port);
		assertEquals("/missing", step.spec.url);
		assertEquals(404, step.status);
		assertEquals("Not Found", step.reason);
	}
}
