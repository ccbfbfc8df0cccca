package unnamed;

/**
 * Receives the connection state and the roster and presence updates of the {@link ChatManager}.
 */
public interface StatusListener {
    /**
     * The stream is open and the client may log in.
     */
    void onConnected();

    /**
     * The connection was lost; the flag is true when no exception was given (a clean close).
     */
    void onConnectionLost(boolean clean);

    /**
     * The connection attempt failed.
     */
    void onConnectFailed();

    /**
     * The roster sent in reply to a roster request.
     */
    void onRosterResult(Contact2[] contacts);

    /**
     * Roster items pushed by the server.
     */
    void onRosterPush(Contact2[] contacts);

    /**
     * A presence update, one of the roster and presence updates named in the class comment, handed
     * over as a PresenceStanza.
     */
    void onPresence(PresenceStanza presence);

    /**
     * Number of bytes sent.
     */
    void onBytesSent(int bytes);

    /**
     * Number of bytes received.
     */
    void onBytesReceived(int bytes);
}
