/* Stand-in of the valvadex agent (the host, not available here): starting and ending transactions. */
package valvadex.agent.api.trace;

import java.util.Enumeration;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.KeyGen;

public class TxTrace {
	/** A new transaction attached to this thread; null when the thread already runs one. */
	public static TraceContext startTx(String name) {
		if (TraceContextManager.getLocalContext() != null) {
			return null;
		}
		return TraceContextManager.start(new TraceContext(KeyGen.next(), name));
	}

	public static TraceContext startScheduledTx(String name) {
		return startTx(name);
	}

	/** A web transaction named from the request's method and URI. */
	public static TraceContext startTx(Request req, Response res) {
		TraceContext ctx = startTx(req.getMethod() + " " + req.getRequestURI());
		if (ctx != null) {
			ctx.query = req.getQueryString();
			ctx.remoteAddr = req.getRemoteAddr();
			ctx.response = res;
			for (Enumeration<?> e = req.getParameterNames(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				ctx.params.put(key, req.getParameter(key));
			}
		}
		return ctx;
	}

	public static void endTx(TraceContext ctx, Throwable thr) {
		TraceContextManager.end(ctx, thr);
	}
}
