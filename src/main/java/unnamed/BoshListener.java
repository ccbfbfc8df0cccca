package unnamed;

import java.util.Hashtable;

/**
 * Forwards the events of a {@link BoshConnection} to its ResultHandler: the created session, each
 * received stanza, a lost connection and a failed one.
 */
public class BoshListener {
    private ResultHandler handler;

    public BoshListener() {
    }

    public void setResultHandler(ResultHandler resultHandler) {
        // Replaces any earlier handler; setting null makes all four events below go nowhere.
        this.handler = resultHandler;
    }

    /**
     * The session response carrying the authid; its attributes go on as the stream attributes.
     */
    public void onSessionCreated(Hashtable attrs) {
        // Without a handler the event is dropped, not kept for later; the other three events
        // behave the same way.
        if (handler != null) {
            handler.onResult(attrs);
        }
    }

    public void onStanza(Response stanza) {
        if (handler != null) {
            handler.onPacket(stanza);
        }
    }

    /**
     * The established session ended; null when no exception caused it.
     */
    public void onConnectionLost(Exception e) {
        if (handler != null) {
            handler.onError(e);
        }
    }

    /**
     * The session could not be created or a request failed before it was.
     */
    public void onConnectionError(Exception e) {
        if (handler != null) {
            handler.onFailure(e);
        }
    }
}
