package unnamed;

/**
 * Data counter: bytes sent (total) and received (count) since timestamp.
 */
public class Stats {
	/**
	 * Start of the count, in milliseconds.
	 */
	public long timestamp;

	/**
	 * Bytes received.
	 */
	public int count;

	/**
	 * Bytes sent.
	 */
	public int total;

	/**
	 * A new counter starts now at zero.
	 */
	public Stats() {
		timestamp = System.currentTimeMillis();
	}
}
