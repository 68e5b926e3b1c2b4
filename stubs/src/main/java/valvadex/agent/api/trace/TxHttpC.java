/* Stand-in of the valvadex agent (the host, not available here): outbound call steps. */
package valvadex.agent.api.trace;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.ApiCallStep;

public class TxHttpC {
	/** A call of the thread's transaction; null when the thread runs none. */
	public static HttpcContext startHttpCall(HttpCallSpec spec) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		return ctx == null ? null : new HttpcContext(ctx, spec);
	}

	public static void endHttpCall(HttpcContext hctx, int status, String reason, Throwable thr) {
		if (hctx == null) {
			return;
		}
		ApiCallStep step = new ApiCallStep();
		step.spec = hctx.spec;
		step.start_time = hctx.start_time;
		step.elapsed = hctx.ctx.getElapsedTime() - hctx.start_time;
		step.status = status;
		step.reason = reason;
		step.error = thr;
		hctx.ctx.profile.add(step);
	}
}
