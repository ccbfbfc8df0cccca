package unnamed;

/**
 * Sends the queued bodies of a {@link BoshConnection} one POST at a time, in order. While the
 * queue is empty and a session exists it polls every pollInterval ms. It ends when the connection
 * stops or after a terminate body has been sent.
 */
public class QueueWorker extends Thread {
    /** Poll interval used while the server has not named one. */
    private static final int DEFAULT_POLL_INTERVAL = 5000;

    private BoshConnection connection;

    public QueueWorker(BoshConnection connection) {
        this.connection = connection;
    }

    public void run() {
        while (connection.running) {
            String body = null;

            synchronized (connection.outgoing) {
                if (connection.outgoing.size() == 0) {
                    // Before the session exists there is nothing to poll for: wait for a body.
                    int interval = (connection.sid == null) ? 0
                            : ((connection.pollInterval > 0) ? connection.pollInterval : DEFAULT_POLL_INTERVAL);

                    try {
                        // A timeout of 0 waits until the queue is notified, with no polling.
                        connection.outgoing.wait(interval);
                    } catch (InterruptedException e) {
                    }
                }

                // Checked after waking, so a stop during the wait ends the worker without sending.
                if (!connection.running) {
                    break;
                }

                if (connection.outgoing.size() > 0) {
                    body = (String) connection.outgoing.elementAt(0);
                    connection.outgoing.removeElementAt(0);
                } else if (connection.sid != null) {
                    // Built under the lock, so its rid is in order with the queued bodies.
                    body = connection.buildPollBody();
                }
            }

            // Woke with an empty queue and no session: nothing to send, wait again.
            if (body == null) {
                continue;
            }

            // Posted outside the lock, so bodies can be queued while the request is in progress.
            connection.postBody(body);

            // Stopping here ends the loop, so no poll follows a terminate body.
            if (connection.isTerminateBody(body)) {
                connection.stop();
            }
        }
    }
}
