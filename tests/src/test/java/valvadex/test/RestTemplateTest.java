package valvadex.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

import com.sun.net.httpserver.HttpServer;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.ApiCallStep;

class RestTemplateTest {
	@Test
	void callStepsAndTraceHeaders() throws Exception {
		Map<String, List<String>> received = new ConcurrentHashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			received.putAll(exchange.getRequestHeaders());
			byte[] body = "pong".getBytes();
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/ok") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		int port = server.getAddress().getPort();
		RestTemplate rest = new RestTemplate();
		rest.setErrorHandler(new ResponseErrorHandler() {
			public boolean hasError(ClientHttpResponse response) {
				return false;
			}

			public void handleError(ClientHttpResponse response) {
			}
		});
		TraceContext ctx = TxTrace.startTx("rest");
		ctx.mtid = 42;
		try {
			String body = rest.execute("http://localhost:" + port + "/ok/{id}", HttpMethod.GET,
					request -> request.getHeaders().add("X-Caller", "test"),
					response -> new String(response.getBody().readAllBytes()), 7);
			assertEquals("pong", body);
			rest.getForObject("http://localhost:" + port + "/missing", String.class);
		} finally {
			TxTrace.endTx(ctx, null);
			server.stop(0);
		}

		assertEquals(2, ctx.profile.size());
		ApiCallStep ok = (ApiCallStep) ctx.profile.get(0);
		assertEquals("RestTemplate", ok.spec.driver);
		assertEquals("localhost", ok.spec.host);
		assertEquals(port, ok.spec.port);
		assertEquals("/ok/{id}", ok.spec.url);
		assertEquals("7", ok.spec.parameter);
		assertEquals(200, ok.status);
		assertNull(ok.reason);
		ApiCallStep missing = (ApiCallStep) ctx.profile.get(1);
		assertEquals(404, missing.status);
		assertEquals("Not Found", missing.reason);

		assertEquals(List.of("test"), received.get("X-caller"));
		assertEquals(List.of("rest"), received.get(cap(ConfMTrace._trace_mtrace_spec_key1)));
		assertEquals(List.of(ctx.transferMTID_CALLERTX(missing.spec.stepId)), received.get(cap(ConfMTrace._trace_mtrace_caller_key)));
		assertEquals(List.of(ctx.trasferMTID_TRACEPARENT(missing.spec.stepId)), received.get(cap(ConfMTrace._trace_mtrace_traceparent_key)));
	}

	/** The JDK server's form of a header name. */
	static String cap(String header) {
		return Character.toUpperCase(header.charAt(0)) + header.substring(1);
	}
}
