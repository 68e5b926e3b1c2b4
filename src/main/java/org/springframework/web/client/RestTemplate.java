/*
 * Traces an outgoing RestTemplate call when the current thread has a trace context. It builds an
 * HttpCallSpec from the URL and the URI variables. It then wraps the request callback so it adds
 * propagation headers and starts the call record, and wraps the response extractor so it captures
 * status and reason. The finally block ends the record with whatever was captured, plus any
 * RestClientException. With no context, the caller's callbacks are passed on unchanged.
 */
package org.springframework.web.client;

import java.io.IOException;
import java.net.URL;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.lang.Nullable;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.ref.INT;
import valvadex.lang.ref.OBJECT;
import valvadex.util.StringUtil;

@Weaving
public class RestTemplate {
	@Nullable
	public <T> T execute(String url, HttpMethod method, @Nullable RequestCallback requestCallback,
						 @Nullable ResponseExtractor<T> responseExtractor, Object... uriVariables) throws RestClientException {

		// Single-element holders let the anonymous callbacks set values that the finally block
		// reads after the call.
		OBJECT<HttpcContext> hctxRef = new OBJECT<>();
		RestClientException thr = null;
		final INT status = new INT();
		final OBJECT<String> reason = new OBJECT<>();
		try {
			final TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null) {
				final HttpCallSpec spec = new HttpCallSpec();
				spec.driver = "RestTemplate";

				// parse url
				try {
					// A malformed URL leaves url and host empty rather than failing the call.
					URL urlObj = new URL(url);
					spec.url = urlObj.getPath();
					if (StringUtil.isEmpty(spec.url))
						spec.url = "/";
					spec.host = urlObj.getHost();
					spec.port = urlObj.getPort();
					if (spec.port <= 0) {
						if ("https".equals(urlObj.getProtocol())) {
							spec.port = 443;
						} else {
							spec.port = 80;
						}
					}
				} catch (Exception e) {
					spec.url = "";
					spec.host = "";
				}

				// process parameters (uriVariables)
				if (uriVariables != null && uriVariables.length > 0) {
					// Variables are joined with commas, so {"a", 7} becomes "a,7"; a null element
					// is appended as "null".
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < uriVariables.length; i++) {
						if (i > 0) {
							sb.append(",");
						}
						sb.append(uriVariables[i]);
					}
					spec.parameter = sb.toString();
				}

				final RequestCallback requestCallbackOrg = requestCallback;
				// The wrapper adds trace headers and starts the call record while the request
				// headers are still writable, and only then delegates. The record starts only if a
				// request is actually prepared.
				requestCallback = new RequestCallback() {
					@Override
					public void doWithRequest(ClientHttpRequest request) throws IOException {
						// The request headers can still be changed here, so the trace headers go in now.
						spec.stepId = RestTemplate.$$transfer(request.getHeaders(), ctx);
						hctxRef.value = TxHttpC.startHttpCall(spec);
						if (requestCallbackOrg != null) {
							requestCallbackOrg.doWithRequest(request);
						} 
					}
				};

				final ResponseExtractor<T> responseExtractorOrg = responseExtractor;
				responseExtractor = new ResponseExtractor<T>() {
					@Override
					public T extractData(ClientHttpResponse response) throws IOException {
						try {
							status.value = response.getStatusCode().value();
							// A reason is kept only for statuses other than 200, e.g. a 404 stores
							// its status text; failures while reading the status are ignored.
							reason.value = status.value == 200 ? null : response.getStatusText();
						} catch (Throwable ignore){
						}
						// With no original extractor the result is null.
						return responseExtractorOrg == null ? null : responseExtractorOrg.extractData(response);
					}
				};
			}
			return OriginMethod.callRestClientException();
		} catch (RestClientException t) {
			thr = t;
			throw t;
		} finally {
			try {
				// hctxRef.value stays null when there was no context or the request callback never
				// ran. status stays 0 when no response was extracted. Errors here are swallowed.
				TxHttpC.endHttpCall(hctxRef.value, status.value, reason.value, thr);
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Adds whichever propagation headers the current settings enable and returns the caller step
	 * id. It returns 0 when propagation is off or any step throws; headers added before a failure
	 * remain on the request.
	 */
	static long $$transfer(HttpHeaders headers, TraceContext ctx) {
		try {
			if (ConfMTrace.mtrace_enabled == false)
				return 0;
			headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
			if (ConfMTrace.stat_mtrace_enabled)
				headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
	
			long stepId = TraceContext.getNextCallerStepId();
			// The caller header is sent only when mtid is nonzero; the traceparent header is
			// skipped when the context returns null.
			if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0)
				headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
			if (ConfMTrace.mtrace_traceparent_enabled) {
				String traceparent = ctx.trasferMTID_TRACEPARENT(stepId);
				if (traceparent != null) {
					headers.add(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
				}
			}
			return stepId;
		} catch (Throwable ignore){
		}
		return 0;
	}
}
