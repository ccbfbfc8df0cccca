package unnamed;

/**
 * Watches the direct connection: while the manager stays in state 1 it checks every
 * CHECK_INTERVAL ms whether the session has dropped with no connect pending, and if so reports
 * the loss so the listener reconnects.
 */
public class PollingTask implements Runnable {
    private static final int CHECK_INTERVAL = 30000;

    private ChatManager manager;

    /**
     * The second argument is not kept.
     */
    public PollingTask(ChatManager manager, Object unused) {
        this.manager = manager;
    }

    public void run() {
        // The state is checked only before the sleep, so one more check can run after the manager
        // has left state 1.
        while (ChatManager.getStateOf(manager) == 1) {
            try {
                Thread.sleep(CHECK_INTERVAL);
            } catch (InterruptedException e) {
                // An interrupt ends the watch.
                return;
            }

            manager.reconnectIfIdle();
        }
    }
}
