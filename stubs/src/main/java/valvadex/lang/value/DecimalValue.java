/* Stand-in of the valvadex agent (the host, not available here): a whole-number value of a step attribute. */
package valvadex.lang.value;

public class DecimalValue {
	public final long value;

	public DecimalValue(long value) {
		this.value = value;
	}

	public String toString() {
		return String.valueOf(value);
	}
}
