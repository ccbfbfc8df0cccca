package unnamed;

/**
 * Receives the replies ChatManager gets for the requests of its current listener
 * (ChatManager.setMessageListener).
 */
public interface StanzaListener {
    /**
     * @param response the reply stanza
     * @param type     3 for a result, 4 for an error (or the type of a presence)
     */
    void onStanza(Response response, int type);
}
