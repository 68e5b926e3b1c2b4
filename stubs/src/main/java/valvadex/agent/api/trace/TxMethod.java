/* Stand-in of the valvadex agent (the host, not available here): method steps. */
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MethodStep;

public class TxMethod {
	public static void method(TraceContext ctx, int hash, String name, int elapsed) {
		MethodStep step = new MethodStep();
		step.hash = hash;
		step.name = name;
		step.start_time = ctx.getElapsedTime();
		step.elapsed = elapsed;
		ctx.profile.add(step);
	}
}
