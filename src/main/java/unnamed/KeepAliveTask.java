package unnamed;

import java.util.TimerTask;

/**
 * Scheduled by the ChatManager once the session is up: each run pings the server.
 */
public class KeepAliveTask extends TimerTask {
    private ChatManager manager;

    /**
     * The second argument is ignored.
     */
    public KeepAliveTask(ChatManager manager, Object unused) {
        this.manager = manager;
    }

    public void run() {
        // Runs on the timer's thread, not the UI thread.
        manager.ping();
    }
}
