package unnamed;

/**
 * Data counter: bytes sent and received since timestamp.
 */
public class Stats {
	/**
	 * Start of the count, in milliseconds.
	 */
	public long timestamp;

	/**
	 * Bytes received.
	 */
	public int bytesReceived;

	/**
	 * Bytes sent.
	 */
	public int bytesSent;

	/**
	 * A new counter starts now at zero.
	 */
	public Stats() {
		// Only the start time is set; int fields already start at zero.
		timestamp = System.currentTimeMillis();
	}
}
