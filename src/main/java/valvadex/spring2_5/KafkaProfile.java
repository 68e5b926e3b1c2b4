/*
 * Carries trace correlation through Kafka record headers. recvKafkaHeader runs on the consuming
 * side: it decodes the headers into strings, optionally records them as a profile message step,
 * and copies the caller's traceparent, POID, caller and custom trace headers into the
 * TraceContext. sendKafkaHeader runs on the producing side and writes the matching headers from
 * the thread's current context. Both are driven by the static ConfMTrace switches, read at each
 * call.
 */
package valvadex.spring2_5;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

public class KafkaProfile {

    /**
     * Shared budget for traceparent parse-failure logs: it starts at 30 and the check is count--
     * >= 0, so up to 31 failures are logged before logging stops.
     */
    static int mtraceErrorCount = 30;
    public static void recvKafkaHeader(TraceContext ctx, String topic, Headers headers) {
        if (ctx == null)
            return;
        Configure conf = Configure.getInstance();
        boolean trace_kafka_header_enabled = conf.getBoolean("trace_kafka_header_enabled", false);
        // Returns unless header recording or multi-service tracing is on; the decoded header map
        // below serves whichever of the two is enabled.
        if (!trace_kafka_header_enabled&& !ConfMTrace.mtrace_enabled)
            return;
        Map<String, String> mapHeader = new HashMap<>();
        if (headers != null) {
            // Each value is decoded with the platform default charset; a null value becomes the
            // text null and a value over 1024 bytes keeps only its first 1024 bytes, e.g. a
            // 3000-byte header stores bytes 0 to 1023. If decoding throws, the entry becomes
            // byte[n] with the length read so far.
            headers.forEach(h -> {
                int len = 0;
                try {
                    byte[] b = h.value();
                    if (b == null) {
                        mapHeader.put(h.key(), "null");
                    } else {
                        len = b.length;
                        if (len > 1024) {
                            mapHeader.put(h.key(), new String(b, 0, 1024));
                        } else {
                            mapHeader.put(h.key(), new String(b));
                        }
                    }
                } catch (Exception e1) {
                    mapHeader.put(h.key(), "byte[" + len + "]");
                }
            });
        }
        if (trace_kafka_header_enabled) {
            int start_time = ctx.getElapsedTime();
            // The message text is registered under its hash so the step can refer to it by that
            // number alone.
            int hash = HashUtil.hash("KAFKA-HEADERS");
            DataTextAgent.MESSAGE.add(hash, "KAFKA-HEADERS");

            MessageStep step = new MessageStep();
            step.hash = hash;
            step.start_time = start_time;

            StringBuilder vb = new StringBuilder();
            for (String key : mapHeader.keySet()) {
                vb.append(key).append("=");
                // Keys in the HTTP header ignore set are written with # in place of their value.
                if (ConfTrace.trace_http_header_ignore_keys.hasKey(key)) {
                    vb.append("#\n");
                } else {
                    vb.append(StringUtil.limiting(mapHeader.get(key), 1024)).append("\n");
                }
            }
            step.desc = vb.toString();
            ctx.profile.add(step);
        }

        if (ConfMTrace.mtrace_enabled) {
            String parentKey = mapHeader.get(ConfMTrace._trace_mtrace_traceparent_key);
            boolean hasTraceparentKey = (parentKey != null);
            long traceparentStepId = 0;
            if (parentKey != null) {
                // Expects the dash-separated traceparent layout version-traceid-parentid-flags;
                // fewer than four parts leaves the context untouched.
                String[] parts = parentKey.trim().split("-");
                if (parts.length >= 4) {
                    String mcallerTraceIdValue = parts[1];
                    ctx.mcallerTraceparentValue = mcallerTraceIdValue;
                    try {
                        // Takes the characters after the first 16 of the trace-id field as a hex
                        // number; for a 32-digit id these are the low 16 digits. A zero result
                        // does not mark the id as built, so a new one may be drawn at the end.
                        String mtidHex = mcallerTraceIdValue.substring(16);
                        ctx.mtid = Long.parseUnsignedLong(mtidHex, 16);
                        if (ctx.mtid != 0) {
                            ctx.mtid_build_checked = true;
                        }
                    } catch (Throwable e) {
                        if (mtraceErrorCount-- >= 0) {
                            Logger.println("traceparent", e);
                        }
                    }

                    try {
                        // The parent-id field is the caller's step id in hex, e.g.
                        // 00000000000000ff gives 255; if parsing fails traceparentStepId stays 0.
                        traceparentStepId = Long.parseUnsignedLong(parts[2], 16);
                        ctx.mcaller_stepId = traceparentStepId;
                    } catch (Throwable e) {
                        if (mtraceErrorCount-- >= 0) {
                            Logger.println("traceparent", e);
                        }
                    }
                }
            }

            String poid = mapHeader.get(ConfMTrace._trace_mtrace_poid_key);
            if (poid != null) {
                ctx.setCallerPOID(poid);
                if (ConfMTrace.mtid_mtrace_enabled) {
                    String mstt = mapHeader.get(ConfMTrace._trace_mtrace_caller_key);
                    if (mstt != null) {
                        ctx.setTransferMTID_CALLERTX(mstt);
                    }
                }
                if (ConfMTrace.stat_mtrace_enabled) {
                    String val = mapHeader.get(ConfMTrace._trace_mtrace_spec_key1);
                    if (val != null && val.length() > 0) {
                        ctx.setTransferSPEC_URL1(val);
                    }
                }
            }
            // When a traceparent was present and mcaller_stepId no longer equals the parsed step
            // id at this point, the parsed value is put back and mcaller_txid is cleared; a failed
            // parse puts back 0.
            if (hasTraceparentKey && traceparentStepId != ctx.mcaller_stepId) {
                ctx.mcaller_stepId = traceparentStepId;
                ctx.mcaller_txid = 0;
            }
            if (ConfMTrace._custom_trace_header_enabled) {
                String custid = mapHeader.get(ConfMTrace.custom_trace_header_key);
                if (custid != null) {
                    ctx.customTrace(custid);
                }
            }
            // Without an inbound id a new one is drawn, which may itself be 0 when sampling
            // rejects it; either way the flag stops this from running again for the context.
            if (!ctx.mtid_build_checked) {
                ctx.mtid = createId();
                ctx.mtid_build_checked = true;
            }
        }
    }
    /**
     * Sampling for a new id compares mtrace_rate with a 0 to 99 bucket taken from the key's
     * hundreds and thousands digits: for next = 123456 the bucket is (123456 / 100) % 100 = 34, so
     * a rate of 50 keeps the key and a rate of 20 returns 0. A rate of 0 or less always gives 0,
     * and the all-transactions switch skips the bucket test.
     */
    static long createId() {
        if (ConfMTrace.mtrace_rate <= 0)
            return 0;
        if (ConfMTrace.mtrace_alltx_enabled) {
            return KeyGen.next();
        } else {
            long next = KeyGen.next();
            if (Math.abs((next / 100) % 100) < ConfMTrace.mtrace_rate) {
                return next;
            } else {
                return 0;
            }
        }
    }

    /**
     * Writes the outgoing trace headers from the thread's current context and returns the caller
     * step id it allocated, or 0 when none was; the same id goes into the traceparent header, so
     * with mtid off or zero that header carries step 0. Any failure is logged and swallowed, and
     * the step id reached so far is returned.
     */
    public static long sendKafkaHeader(Headers headers) {
        long stepId = 0;
        try {
            if (ConfMTrace.mtrace_enabled) {
                TraceContext ctx = TraceContextManager.getLocalContext();
                if (ctx != null) {
                    headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID().getBytes());
                    if (ConfMTrace.stat_mtrace_enabled) {
                        headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1().getBytes());
                    }
                    if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
                        stepId = TraceContext.getNextCallerStepId();
                        headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId).getBytes());
                    }
                    if (ConfMTrace.mtrace_traceparent_enabled) {
                        String traceparent = ctx.trasferMTID_TRACEPARENT(stepId);
                        if (traceparent != null) {
                            headers.add(ConfMTrace._trace_mtrace_traceparent_key, traceparent.getBytes());
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.println("A134", 10, e);
        }
        return stepId;
    }
}
