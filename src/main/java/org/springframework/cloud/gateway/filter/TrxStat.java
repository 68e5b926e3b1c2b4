/*
 * Mutable holder for one routed call's trace context, status code, reason phrase and error.
 */
package org.springframework.cloud.gateway.filter;

import java.util.Map;

import valvadex.agent.trace.HttpcContext;

public class TrxStat {
    public HttpcContext hctx;
    public int code;
    public String reason;
    public Map<String, String> mtHeader;
    public Throwable thr;
}
