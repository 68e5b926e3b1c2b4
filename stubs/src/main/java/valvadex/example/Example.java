/*
 * Stand-in of the application that the valvadex agent (the host, not available here) watches: a
 * reactor-netty server with WebFlux's DispatcherHandler (the webHandler of @EnableWebFlux) and one route, /hello, that answers with its
 * query parameters. Started under the stand-in agent with the plug-in, it prints each request's
 * transaction (see the README).
 */
package valvadex.example;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter;
import org.springframework.web.reactive.config.EnableWebFlux;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.adapter.WebHttpHandlerBuilder;

import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

@Configuration
@EnableWebFlux
public class Example {
	@Configuration
	public static class Hello {
		@Bean
		public RouterFunction<ServerResponse> hello() {
			return RouterFunctions.route(RequestPredicates.GET("/hello"),
					request -> ServerResponse.ok().bodyValue("hello " + request.queryParams().toSingleValueMap() + "\n"));
		}
	}

	/** A server on localhost:port (0: any free port) with the routes of the given configuration. */
	public static DisposableServer start(int port, Class<?> routes) {
		AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(Example.class, routes);
		ReactorHttpHandlerAdapter adapter = new ReactorHttpHandlerAdapter(WebHttpHandlerBuilder.applicationContext(spring).build());
		return HttpServer.create().host("localhost").port(port).handle(adapter).bindNow();
	}

	public static void main(String[] args) {
		DisposableServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, Hello.class);
		System.out.println("[valvadex] example: curl 'http://localhost:" + server.port() + "/hello?a=1'");
		server.onDispose().block();
	}
}
