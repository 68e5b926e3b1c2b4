/* Stand-in of the valvadex agent (the host, not available here): the running transactions by txid, the
 * thread's own, and the last ones ended (what the host recorded).
 */
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import valvadex.util.LinkedMap;

public class TraceContextManager {
	private static final Map<Long, TraceContext> running = new ConcurrentHashMap<Long, TraceContext>();
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();
	private static final LinkedMap<Long, TraceContext> ended = new LinkedMap<Long, TraceContext>().setMax(200);

	public static TraceContext getContext(long txid) {
		return running.get(txid);
	}

	/** The context attached to this thread, unless it has ended. */
	public static TraceContext getLocalContext() {
		TraceContext ctx = local.get();
		return ctx == null || ctx.ended ? null : ctx;
	}

	public static void attach(TraceContext ctx) {
		local.set(ctx);
	}

	public static void detach() {
		local.remove();
	}

	public static TraceContext start(TraceContext ctx) {
		running.put(ctx.txid, ctx);
		attach(ctx);
		return ctx;
	}

	/** Ends ctx once: records the error and status, detaches it and prints it. */
	public static void end(TraceContext ctx, Throwable thr) {
		if (ctx == null) {
			return;
		}
		synchronized (ctx) {
			if (ctx.ended) {
				return;
			}
			ctx.ended = true;
		}
		if (thr != null) {
			ctx.exception = thr;
			ctx.handleEndTxErrorStack(thr);
		}
		if (ctx.response != null) {
			ctx.status = ctx.response.getStatus();
		}
		ctx.elapsed = ctx.getElapsedTime();
		running.remove(ctx.txid);
		if (local.get() == ctx) {
			detach();
		}
		ended.put(ctx.txid, ctx);
		System.out.println(ctx);
	}

	/** The transactions ended last, oldest first. */
	public static List<TraceContext> getEnded() {
		synchronized (ended) {
			return new ArrayList<TraceContext>(ended.values());
		}
	}
}
