package org.springframework.scheduling.support;

import java.lang.reflect.Method;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.spring2_5.WeaveConf;

@Weaving
public class ScheduledMethodRunnable {
	private Object target;
	private Method method;

	public void run() {
		TraceContext ctx = null;
		Throwable thr = null;

		if (WeaveConf.trace_springboot_scheduled_enabled) {
			try {
				String name = "(Scheduled) " + target.getClass().getName() + "."
						+ method.getName();
				ctx = TxTrace.startScheduledTx(name);
			} catch (Throwable t) {
				if (errorLogCount-- > 0)
					Logger.println("scheduled", t);
			}
		}
		try {
			OriginMethod.call();
		} catch (Throwable t) {
			thr = t;
			throw t;
		} finally {
			try {
				if (WeaveConf.trace_springboot_scheduled_enabled && ctx != null) {
					TxTrace.endTx(ctx, thr);
				}
			} catch (Throwable t) {
				if (errorLogCount-- > 0)
					Logger.println("scheduled", t);
			}
		}
	}

	private static int errorLogCount = 30;
}
