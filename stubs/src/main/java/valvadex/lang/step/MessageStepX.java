/* Stand-in of the valvadex agent (the host, not available here): a message step with a title and attributes. */
package valvadex.lang.step;

import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.lang.value.DecimalValue;

public class MessageStepX extends Step {
	public String title;
	public String desc;
	public final Map<String, DecimalValue> attrs = new LinkedHashMap<String, DecimalValue>();

	public void setAttr(String key, DecimalValue value) {
		attrs.put(key, value);
	}

	public String toString() {
		return "message " + title + ": " + desc + " " + attrs;
	}
}
