package unnamed;

/**
 * Opens the transport of a {@link ChatManager} on its own thread: the direct socket while the
 * manager's state is 1, otherwise the BOSH connection. A failed socket is tried again up to
 * MAX_ATTEMPTS times; the last failure is reported through onFailure.
 */
public class SessionStarter implements Runnable {
    private static final int MAX_ATTEMPTS = 3;

    private ChatManager manager;

    /**
     * The second argument is ignored.
     */
    public SessionStarter(ChatManager manager, Object unused) {
        this.manager = manager;
    }

    /**
     * Marks the connect as pending and opens the transport in the background.
     */
    public void start(ChatManager cm) {
        // Replaces the manager given to the constructor.
        manager = cm;
        ChatManager.setPending(true);
        ChatManager.setConnectedOf(cm, false);
        new Thread(this).start();
    }

    /**
     * Closes the current transport and opens a new one (after the protocol mode changed).
     */
    public void restart(ChatManager cm) {
        cm.disconnect();
        start(cm);
    }

    public void run() {
        ChatManager cm = manager;

        if (ChatManager.getStateOf(cm) == 1) {
            PacketConnection old = ChatManager.getConnectionOf(cm);
            // Cleared before closing, so the manager holds no closed connection while the new one
            // is opened.
            ChatManager.setConnectionOf(cm, null);

            if (old != null) {
                old.close();
            }

            Exception failure = null;

            // The limit is applied to ChatManager's shared retry counter, not to the attempts of
            // this call alone.
            while (ChatManager.nextRetry() < MAX_ATTEMPTS) {
                try {
                    PacketConnection connection = new PacketConnection(ChatManager.getHostOf(cm), cm.getDomain(), cm);
                    // Stored before start(). If start throws, the failed connection stays set
                    // until the next attempt replaces it.
                    ChatManager.setConnectionOf(cm, connection);
                    connection.start();
                    return;
                } catch (Exception e) {
                    failure = e;
                }

                try {
                    // One second between attempts, also after the last failure and before it is
                    // reported.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }

            // If the counter was already at the limit, no attempt ran and failure is null.
            cm.onFailure(failure);
        } else {
            // The BOSH path also advances the counter but tries only once.
            ChatManager.nextRetry();

            try {
                // The BOSH connection queues its session request and reports the session (or its
                // failure) to the manager.
                ChatManager.setFallbackOf(cm, new BoshConnection(cm.getDomain(), ChatManager.getBindUrlOf(cm), cm));
            } catch (Exception e) {
                cm.onFailure(e);
            }
        }
    }
}
