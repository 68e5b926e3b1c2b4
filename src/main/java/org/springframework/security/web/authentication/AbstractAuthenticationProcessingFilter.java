/*
 * Records an authentication failure on the request's trace context, then continues into the
 * failure handling through OriginMethod.call(). The context is taken from the current thread
 * first, or else from a transaction id stored on the request. Errors while recording are
 * swallowed.
 */
package org.springframework.security.web.authentication;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
public abstract class AbstractAuthenticationProcessingFilter {
	protected void unsuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response,
											  AuthenticationException failed)	throws IOException, ServletException {
		try {
			TraceContext oCtx = TraceContextManager.getLocalContext();
			if (oCtx == null) {
				// fall back to the context whose txid is stored on the request
				Object attr = request.getAttribute("WTP-TXID");
				// Only a Long attribute is used; with any other value the context stays null and
				// nothing is recorded.
				if (attr != null && attr instanceof Long) {
					Long txid = (Long) attr;
					oCtx = TraceContextManager.getContext(txid);
				}
			}
			if (oCtx != null) {
				oCtx.exception = failed;
				if (oCtx.exception != null)
					oCtx.handleEndTxErrorStack(oCtx.exception);
			}
		} catch (Throwable ignore){

		}
		// Called outside the try, so the failure handling still runs when recording throws.
		OriginMethod.call();
	}
}
