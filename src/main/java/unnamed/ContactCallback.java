package unnamed;

/**
 * Receives the outcome of a ContactScreen, e.g. an authorisation request that was answered.
 */
public interface ContactCallback {
    /**
     * @param result      1 when the request was handled
     * @param returnIndex the list the screen was opened from (0 when none)
     */
    void onAction(int result, int returnIndex);
}
