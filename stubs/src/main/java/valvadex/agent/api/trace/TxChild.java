/* Stand-in of the valvadex agent (the host, not available here): child transactions of @Async methods. */
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxChild {
	public static TraceContext startSpringAsync(TraceContext parent, String name, long stepId, long childTxId) {
		TraceContext ctx = new TraceContext(childTxId, name);
		ctx.mtid = parent.mtid;
		ctx.mcaller_txid = parent.txid;
		ctx.mcaller_stepId = stepId;
		return TraceContextManager.start(ctx);
	}

	public static void endChild(TraceContext ctx, Throwable thr) {
		TraceContextManager.end(ctx, thr);
	}
}
