/*
 * Checks that a login refused by Spring Security's UsernamePasswordAuthenticationFilter becomes
 * the exception and error text of a transaction. The request carries that transaction's txid in
 * its WTP-TXID attribute, while the test thread is detached from it.
 */
package valvadex.test;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

class SecurityTest {
	@Test
	void refusedLoginIsTheRequestTransactionsError() throws Exception {
		UsernamePasswordAuthenticationFilter filter = new UsernamePasswordAuthenticationFilter(authentication -> {
			throw new BadCredentialsException("refused");
		});
		TraceContext ctx = TxTrace.startTx("login");
		TraceContextManager.detach();
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/login");
		// The filter's default matcher, POST /login, reads the servlet path; left empty, the
		// request would pass on without an attempt.
		request.setServletPath("/login");
		request.setAttribute("WTP-TXID", ctx.txid);
		try {
			// The failure handler answers the refusal, so doFilter returns normally.
			filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
		} finally {
			TxTrace.endTx(ctx, null);
		}
		assertTrue(ctx.exception instanceof BadCredentialsException);
		assertTrue(ctx.error.startsWith(BadCredentialsException.class.getName()));
	}
}
