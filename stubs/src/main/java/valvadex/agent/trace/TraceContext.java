/* Stand-in of the valvadex agent (the host, not available here): one transaction: its ids, the trace
 * fields that cross services, its steps, and what it prints when it ends.
 */
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.api.trace.Response;
import valvadex.lang.step.Step;
import valvadex.util.CastUtil;
import valvadex.util.KeyGen;

public class TraceContext {
	public final long txid;
	public final String name;
	public final long startTime = System.currentTimeMillis();
	public final List<Step> profile = Collections.synchronizedList(new ArrayList<Step>());

	public long mtid;
	public boolean mtid_build_checked;
	public long mcaller_txid;
	public long mcaller_stepId;
	public String mcaller_poid;
	public String mcaller_spec;
	public String mcallerTraceparentValue;
	public String custid;
	public long httpc_stepId;

	public String query;
	public String remoteAddr;
	public final Map<String, String> params = new LinkedHashMap<String, String>();
	public Response response;
	public int status;

	public Throwable exception;
	public String error;
	public volatile boolean ended;
	public int elapsed;

	public TraceContext(long txid, String name) {
		this.txid = txid;
		this.name = name;
	}

	public int getElapsedTime() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	public void handleEndTxErrorStack(Throwable t) {
		StackTraceElement[] stack = t.getStackTrace();
		error = t + (stack.length > 0 ? " at " + stack[0] : "");
	}

	/** Names this agent to the services it calls. */
	public static String transferPOID() {
		return Configure.getInstance().getValue("obj_name", "valvadex-agent");
	}

	public static long getNextCallerStepId() {
		return KeyGen.next();
	}

	public String transferSPEC_URL1() {
		return name;
	}

	public String transferMTID_CALLERTX(long stepId) {
		return mtid + "," + txid + "," + stepId;
	}

	/** A W3C traceparent: the trace id ends in mtid, the span id is stepId; null without mtid. */
	public String trasferMTID_TRACEPARENT(long stepId) {
		if (mtid == 0) {
			return null;
		}
		return String.format("00-%016x%016x-%016x-01", 0L, mtid, stepId);
	}

	public void setCallerPOID(String poid) {
		mcaller_poid = poid;
	}

	public void setTransferSPEC_URL1(String spec) {
		mcaller_spec = spec;
	}

	public void setTransferMTID_CALLERTX(String value) {
		String[] parts = value.split(",");
		if (parts.length == 3) {
			mtid = CastUtil.clong(parts[0]);
			mcaller_txid = CastUtil.clong(parts[1]);
			mcaller_stepId = CastUtil.clong(parts[2]);
			mtid_build_checked = mtid != 0;
		}
	}

	public void customTrace(String id) {
		custid = id;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("[valvadex] tx ").append(txid).append(' ').append(name);
		if (query != null) {
			sb.append('?').append(query);
		}
		if (!params.isEmpty()) {
			sb.append(" params=").append(params);
		}
		if (remoteAddr != null) {
			sb.append(" remote=").append(remoteAddr);
		}
		if (response != null) {
			sb.append(" status=").append(status);
		}
		sb.append(" elapsed=").append(elapsed).append("ms");
		if (mtid != 0) {
			sb.append(" mtid=").append(mtid);
		}
		if (mcaller_txid != 0 || mcaller_stepId != 0) {
			sb.append(" caller=").append(mcaller_txid).append('/').append(mcaller_stepId);
		}
		if (error != null) {
			sb.append(" error=").append(error);
		}
		synchronized (profile) {
			for (Step step : profile) {
				sb.append("\n    [").append(step.start_time).append("ms] ").append(step);
			}
		}
		return sb.toString();
	}
}
