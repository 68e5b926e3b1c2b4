/*
 * Runs a scheduled method inside its own transaction when the scheduled trace setting is enabled.
 * The transaction is named "(Scheduled) " followed by the target class and the method name.
 */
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
    /**
     * Shared by all instances, this counter caps the trace errors logged at 30 across both start
     * and end.
     */
    private static int errorLogCount = 30;

    public void run() {
    	Throwable thr = null;
    	TraceContext ctx = null;
    	if(WeaveConf.trace_springboot_scheduled_enabled) {
    		try {
    			String name = "(Scheduled) " + target.getClass().getName() + "." + method.getName();
    			ctx = TxTrace.startScheduledTx(name);
    		} catch(Throwable t) {
    			if (errorLogCount-- > 0) {
                    Logger.println("scheduled", t);
                }
    		}
        }
    	
        try {
            OriginMethod.call();
        } catch (Throwable t) {
        	thr = t;
        	// The throwable is kept for endTx and rethrown unchanged.
        	throw t;
        } finally {
        	try{
        		// The setting is checked again, so a context started before the setting was turned
        		// off is not ended.
        		if(WeaveConf.trace_springboot_scheduled_enabled && ctx != null){
        			TxTrace.endTx(ctx, thr);
        		}
        	}catch(Throwable t){
        		if (errorLogCount-- > 0) {
                    Logger.println("scheduled", t);
                }
        	}
        }
    }
}
