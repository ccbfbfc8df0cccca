package unnamed;

/**
 * Receives the results of a ConnectionTester run.
 */
public interface TestResultListener {
    /**
     * Called once when the socket test has finished and again when the HTTP test has finished.
     *
     * @param socketResult result of the socket test: 0 still running, 1 passed, 2 failed
     * @param httpResult   result of the HTTP test: 0 still running, 1 passed, 2 failed
     */
    void handleConnectionTestResult(int socketResult, int httpResult);
}
