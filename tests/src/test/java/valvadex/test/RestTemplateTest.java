/*
 * Runs RestTemplate calls against a local JDK HttpServer that keeps each request's headers by path
 * and answers pong, with 200 for paths starting with /ok and 404 for the rest. Within a
 * transaction each call becomes an ApiCallStep holding the URI template, its variable, and the
 * status and reason or error. The request also carries trace headers built from the step's id.
 * Outside any transaction no poid header is sent.
 */
package valvadex.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.ApiCallStep;

class RestTemplateTest {
	/** The request headers that the server received, by path. */
	static final Map<String, Headers> received = new ConcurrentHashMap<>();
	static final HttpServer server = start();
	/**
	 * Must follow server, which it reads during static initialization.
	 */
	static final int port = server.getAddress().getPort();

	static HttpServer start() {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			server.createContext("/", exchange -> {
				received.put(exchange.getRequestURI().getPath(), exchange.getRequestHeaders());
				byte[] body = "pong".getBytes();
				exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/ok") ? 200 : 404, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			server.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void callStepsAndTraceHeaders() throws Exception {
		RestTemplate rest = new RestTemplate();
		// Reports no errors, so the 404 returns normally and its status and reason reach the step.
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
			// The server sees /ok/7, while the step keeps the template /ok/{id} with 7 as its
			// parameter.
			String body = rest.execute("http://localhost:" + port + "/ok/{id}", HttpMethod.GET,
					request -> request.getHeaders().add("X-Caller", "test"),
					response -> new String(response.getBody().readAllBytes()), 7);
			assertEquals("pong", body);
			rest.getForObject("http://localhost:" + port + "/missing", String.class);
		} finally {
			TxTrace.endTx(ctx, null);
		}

		assertEquals(2, ctx.profile.size());
		ApiCallStep ok = (ApiCallStep) ctx.profile.get(0);
		assertEquals("RestTemplate", ok.spec.driver);
		assertEquals("localhost", ok.spec.host);
		assertEquals(port, ok.spec.port);
		assertEquals("/ok/{id}", ok.spec.url);
		assertEquals("7", ok.spec.parameter);
		assertEquals(200, ok.status);
		// A 200 leaves the reason null; only the 404 below carries one.
		assertNull(ok.reason);
		ApiCallStep missing = (ApiCallStep) ctx.profile.get(1);
		assertEquals(404, missing.status);
		assertEquals("Not Found", missing.reason);

		assertEquals("test", received.get("/ok/7").getFirst("X-Caller"));
		Headers headers = received.get("/missing");
		assertEquals("rest", headers.getFirst(ConfMTrace._trace_mtrace_spec_key1));
		// The trace headers must equal what the context computes for the same stepId.
		assertEquals(ctx.transferMTID_CALLERTX(missing.spec.stepId), headers.getFirst(ConfMTrace._trace_mtrace_caller_key));
		assertEquals(ctx.trasferMTID_TRACEPARENT(missing.spec.stepId), headers.getFirst(ConfMTrace._trace_mtrace_traceparent_key));
	}

	@Test
	void refusedCallIsTheStepsErrorAndNoTransactionSendsNoTraceHeaders() {
		RestTemplate rest = new RestTemplate();
		TraceContext ctx = TxTrace.startTx("refused");
		try {
			// The default error handler throws NotFound for the 404, so the step records the error
			// and leaves status 0.
			assertThrows(HttpClientErrorException.NotFound.class, () -> rest.getForObject("http://localhost:" + port + "/missing", String.class));
		} finally {
			TxTrace.endTx(ctx, null);
		}
		ApiCallStep step = (ApiCallStep) ctx.profile.get(0);
		assertTrue(step.error instanceof HttpClientErrorException.NotFound);
		assertEquals(0, step.status);

		// The transaction has ended, so this call is untraced yet still succeeds.
		assertEquals("pong", rest.getForObject("http://localhost:" + port + "/ok/untraced", String.class));
		assertFalse(received.get("/ok/untraced").containsKey(ConfMTrace._trace_mtrace_poid_key));
	}
}
