/*
 * Starts Example's reactor-netty server on a free port with its own routes. A request becomes one
 * transaction named by method and path, ending after the response with its query, params and
 * status. The handler sees that transaction both on the server thread and after publishOn on a
 * parallel thread. A decorated request still finds a ResponseReact as its context's response. With
 * springboot_reactor_handler_enabled off, the dispatcher still starts a transaction for an
 * unrouted path.
 */
package valvadex.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.server.reactive.ServerHttpRequestDecorator;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.WebFilter;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;
import reactor.netty.DisposableServer;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.example.Example;
import valvadex.spring2_5.ResponseW;

class WebTest {
	/**
	 * Copy-on-write lists, since the handler adds to them from the server and parallel threads.
	 */
	static final List<TraceContext> seen = new CopyOnWriteArrayList<>();
	static final List<String> threads = new CopyOnWriteArrayList<>();

	@Configuration
	static class Routes {
		@Bean
		RouterFunction<ServerResponse> hello() {
			return RouterFunctions.route(RequestPredicates.GET("/hello"), request -> {
				see();
				// publishOn moves flatMap to a parallel thread, so the second see() checks that
				// the context follows the work there.
				return Mono.just("hello").publishOn(Schedulers.parallel()).flatMap(body -> {
					see();
					return ServerResponse.ok().bodyValue(body);
				});
			}).andRoute(RequestPredicates.GET("/decorated"), request -> ServerResponse.ok()
					.bodyValue(TraceContextManager.getLocalContext().response.getClass().getSimpleName()));
		}

		@Bean
		WebFilter decorate() {
			// Only /decorated gets its request wrapped; every other exchange passes on unchanged.
			return (exchange, chain) -> chain.filter(!exchange.getRequest().getPath().value().equals("/decorated") ? exchange
					: exchange.mutate().request(new ServerHttpRequestDecorator(exchange.getRequest())).build());
		}

		static void see() {
			seen.add(TraceContextManager.getLocalContext());
			threads.add(Thread.currentThread().getName());
		}
	}

	/**
	 * Port 0 takes any free port; the server starts when the class initializes and disposeNow
	 * stops it after all tests.
	 */
	static final DisposableServer server = Example.start(0, Routes.class);

	@AfterAll
	static void stop() {
		server.disposeNow();
	}

	static String get(String path) throws Exception {
		try (var in = new URL("http://localhost:" + server.port() + path).openStream()) {
			return new String(in.readAllBytes());
		}
	}

	@Test
	void requestIsOneTransactionFollowedThroughTheHandler() throws Exception {
		assertEquals("hello", get("/hello?a=1&b=2"));
		// The transaction ends after the client has its answer, so the test polls for it.
		Host.await(() -> !Host.ended("GET /hello").isEmpty());
		TraceContext tx = Host.ended("GET /hello").get(0);
		assertEquals("a=1&b=2", tx.query);
		assertEquals(Map.of("a", "1", "b", "2"), tx.params);
		assertEquals(200, tx.status);
		// Exactly two entries, both this transaction, since /hello is requested only here.
		assertEquals(List.of(tx, tx), seen);
		assertTrue(threads.get(1).startsWith("parallel"), threads.get(1));
	}

	@Test
	void decoratedRequestKeepsTheTransactionNamedInItsHeader() throws Exception {
		assertEquals("ResponseReact", get("/decorated"));
	}

	@Test
	void dispatcherStartsTransactionWhenNoneCameWithTheRequest() throws Exception {
		Host.set("springboot_reactor_handler_enabled", "false");
		try {
			// HttpURLConnection throws FileNotFoundException for the 404 of an unrouted path.
			assertThrows(FileNotFoundException.class, () -> get("/nothing"));
		} finally {
			Host.set("springboot_reactor_handler_enabled", "true");
		}
		Host.await(() -> !Host.ended("GET /nothing").isEmpty());
		TraceContext tx = Host.ended("GET /nothing").get(0);
		assertEquals(404, tx.status);
		assertEquals(ResponseW.class, tx.response.getClass());
	}
}
